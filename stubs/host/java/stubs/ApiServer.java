// A stand-in for the app's family-tree web service, for runs and tests: all state in memory, JDK only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the requests listed in the app's http/Client.java on 127.0.0.1. Replies are built from
 * the in-memory model below; their child elements come in alphabetical order, as the app's
 * parsers expect. Handlers run one at a time, holding the server's lock; tests that read the
 * model while requests may run should synchronize on the server too.
 */
public class ApiServer
{
	public static final String NS = "http://api.ancestry.com/";
	public static final String ERROR_NS = "http://api.ancestry.com/error/1.0/";
	public static final String STRING_NS = "http://schemas.microsoft.com/2003/10/Serialization/";
	/** Added to the user's last name to name the user's tree: "family tree" in Chinese. */
	public static final String TREE_SUFFIX = "\u5bb6\u65cf\u6811";

	public static class User
	{
		public String email, password, firstName, lastName, gender;
	}

	public static class Tree
	{
		public String id, name, owner;
		/** By person id, in insertion order. */
		public final Map<String, Person> persons = new LinkedHashMap<>();
		public Photo icon;
		public String iconName, iconDescription;
	}

	public static class Person
	{
		public String id, surname = "", givenName = "", gender = "Unknown";
		/** Ids of the parents, or null. */
		public String father, mother;
		public final List<String> children = new ArrayList<>();
		/** The first one is shown as Spouse, the others under Spouses. */
		public final List<String> spouses = new ArrayList<>();
		/** Birth and Death are the events of that type. */
		public final List<Event> events = new ArrayList<>();
		public Photo photo;

		public Event event(String type)
		{
			for (Event e : events)
			{
				if (e.type.equals(type))
				{
					return e;
				}
			}
			return null;
		}
	}

	public static class Event
	{
		public String id, type = "", date = "", place = "", description = "";
	}

	public static class Photo
	{
		public String id, url;
		public byte[] data;
	}

	/** By email address (the login name). */
	public final Map<String, User> users = new LinkedHashMap<>();
	/** Token to email address. */
	public final Map<String, String> tokens = new HashMap<>();
	/** By tree id. */
	public final Map<String, Tree> trees = new LinkedHashMap<>();
	/** By attachment id: persons' photos and tree icons. */
	public final Map<String, Photo> photos = new HashMap<>();

	private int lastId;
	private HttpServer http;

	public static ApiServer start(int port) throws IOException
	{
		ApiServer server = new ApiServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("ApiServer listening on http://127.0.0.1:" + server.port() + "/");
	}

	private static class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int status;
		final String type;

		Fail(int status, String type, String message)
		{
			super(message);
			this.status = status;
			this.type = type;
		}
	}

	private static class Reply
	{
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply xml(int status, String xml)
	{
		return new Reply(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Fail notFound(String what)
	{
		return new Fail(404, "NotFound", what + " not found");
	}

	private static Fail bad(String message)
	{
		return new Fail(400, "BadRequest", message);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Reply reply;
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this)
			{
				reply = route(ex, body);
			}
		}
		catch (Fail f)
		{
			reply = xml(f.status, "<Error xmlns=\"" + ERROR_NS + "\"><Message>" + esc(f.getMessage())
					+ "</Message><Type>" + f.type + "</Type></Error>");
		}
		catch (RuntimeException e)
		{
			reply = xml(500, "<Error xmlns=\"" + ERROR_NS + "\"><Message>" + esc(String.valueOf(e))
					+ "</Message><Type>ServerError</Type></Error>");
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0)
		{
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(reply.body);
			}
		}
		ex.close();
	}

	private Reply route(HttpExchange ex, byte[] body)
	{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		String[] p = path.isEmpty() ? new String[0] : path.split("/+");
		int n = p.length;
		if (n == 2 && p[0].equals("photos") && p[1].endsWith(".jpg") && method.equals("GET"))
		{
			Photo photo = photos.get(p[1].substring(0, p[1].length() - 4));
			if (photo == null)
			{
				throw notFound("Photo");
			}
			return new Reply(200, "image/jpeg", photo.data);
		}
		if (n == 2 && p[0].equals("user") && method.equals("POST"))
		{
			if (p[1].equals("login"))
			{
				return login(body);
			}
			if (p[1].equals("register"))
			{
				return register(body);
			}
		}
		if (n == 0 || !p[0].equals("trees"))
		{
			throw notFound("Resource");
		}
		User user = user(ex);
		if (n == 1 && method.equals("GET"))
		{
			return listTrees(user);
		}
		Tree tree = n > 1 ? trees.get(p[1]) : null;
		if (tree == null || !tree.owner.equals(user.email))
		{
			throw notFound("Tree");
		}
		if (n == 3 && p[2].equals("icon") && method.equals("POST"))
		{
			return treeIcon(ex, tree, body);
		}
		if (n < 3 || !p[2].equals("persons"))
		{
			throw notFound("Resource");
		}
		if (n == 3 && method.equals("GET"))
		{
			return listPersons(tree);
		}
		if (n == 3 && method.equals("POST"))
		{
			return addPerson(tree, body);
		}
		Person person = n > 3 ? person(tree, p[3]) : null;
		String what = n > 4 ? p[4] : "";
		if (n == 4 && method.equals("GET"))
		{
			StringBuilder sb = new StringBuilder();
			personXml(sb, tree, person, " xmlns=\"" + NS + "\"");
			return xml(200, sb.toString());
		}
		if (n == 4 && method.equals("PUT"))
		{
			readPerson(person, parse(body, "Person"), true);
			return xml(200, "");
		}
		if (n == 5 && what.equals("relationships") && method.equals("POST"))
		{
			return addRelationship(tree, person, body);
		}
		if (n == 5 && what.equals("events") && method.equals("GET"))
		{
			return listEvents(person);
		}
		if (n == 5 && what.equals("events") && method.equals("POST"))
		{
			return addEvent(person, body);
		}
		if (n == 6 && what.equals("events") && method.equals("PUT"))
		{
			for (Event e : person.events)
			{
				if (e.id.equals(p[5]))
				{
					readEvent(e, parse(body, "Event"));
					return xml(200, "");
				}
			}
			throw notFound("Event");
		}
		if (n == 5 && what.equals("photo") && method.equals("POST"))
		{
			person.photo = newPhoto(ex, body);
			return xml(201, idXml(person.photo.id));
		}
		throw notFound("Resource");
	}

	// Users

	private User user(HttpExchange ex)
	{
		String token = ex.getRequestHeaders().getFirst("UserToken");
		User user = token == null ? null : users.get(tokens.get(token));
		if (user == null)
		{
			throw new Fail(401, "Unauthorized", "Missing or unknown UserToken");
		}
		return user;
	}

	private Reply login(byte[] body)
	{
		Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
		String name = form.get("username"), password = form.get("password");
		if (name == null || password == null)
		{
			throw bad("username and password are required");
		}
		User user = users.get(name);
		if (user == null)
		{
			throw new Fail(401, "UnknownUser", "No user " + name);
		}
		if (!user.password.equals(password))
		{
			throw new Fail(401, "WrongPassword", "Wrong password for " + name);
		}
		return xml(200, userXml("User", user));
	}

	private Reply register(byte[] body)
	{
		Element e = parse(body, "UserNew");
		User user = new User();
		user.email = text(e, "EmailAddress");
		user.firstName = text(e, "FirstName");
		user.lastName = text(e, "LastName");
		user.password = text(e, "Password");
		user.gender = text(e, "Gender");
		if (empty(user.email) || empty(user.firstName) || empty(user.lastName) || empty(user.password))
		{
			throw bad("EmailAddress, FirstName, LastName and Password are required");
		}
		if (users.containsKey(user.email))
		{
			throw new Fail(409, "EmailTaken", "The email address " + user.email + " is already registered");
		}
		users.put(user.email, user);
		Tree tree = new Tree();
		tree.id = newId();
		tree.name = user.lastName + TREE_SUFFIX;
		tree.owner = user.email;
		trees.put(tree.id, tree);
		Person me = newPerson(tree);
		me.surname = user.lastName;
		me.givenName = user.firstName;
		me.gender = empty(user.gender) ? "Unknown" : user.gender;
		return xml(201, userXml("UserNew", user));
	}

	/** Logs the user in with a fresh token. */
	private String userXml(String root, User user)
	{
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.email);
		StringBuilder sb = new StringBuilder("<" + root + " xmlns=\"" + NS + "\">");
		tag(sb, "EmailAddress", user.email);
		tag(sb, "FirstName", user.firstName);
		tag(sb, "LastName", user.lastName);
		tag(sb, "UserToken", token);
		return sb.append("</").append(root).append(">").toString();
	}

	private Reply listTrees(User user)
	{
		StringBuilder sb = new StringBuilder("<ArrayOfTree xmlns=\"" + NS + "\">");
		for (Tree t : trees.values())
		{
			if (t.owner.equals(user.email))
			{
				sb.append("<Tree>");
				tag(sb, "Name", t.name);
				tag(sb, "PersonCount", String.valueOf(t.persons.size()));
				tag(sb, "TreeId", t.id);
				sb.append("</Tree>");
			}
		}
		return xml(200, sb.append("</ArrayOfTree>").toString());
	}

	private Reply treeIcon(HttpExchange ex, Tree tree, byte[] body)
	{
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> q = form(query == null ? "" : query);
		tree.icon = newPhoto(ex, body);
		tree.iconName = q.getOrDefault("name", "");
		tree.iconDescription = q.getOrDefault("description", "");
		return xml(201, idXml(tree.icon.id));
	}

	// Persons

	private Person person(Tree tree, String id)
	{
		Person p = tree.persons.get(id);
		if (p == null)
		{
			throw notFound("Person " + id);
		}
		return p;
	}

	private Person newPerson(Tree tree)
	{
		Person p = new Person();
		p.id = newId();
		tree.persons.put(p.id, p);
		return p;
	}

	private Reply listPersons(Tree tree)
	{
		StringBuilder sb = new StringBuilder("<ArrayOfPerson xmlns=\"" + NS + "\">");
		for (Person p : tree.persons.values())
		{
			personXml(sb, tree, p, "");
		}
		return xml(200, sb.append("</ArrayOfPerson>").toString());
	}

	private Reply addPerson(Tree tree, byte[] body)
	{
		Element e = parse(body, "Person");
		// Each link is {element name, the related person's id}; all are checked before anything changes.
		List<String[]> links = new ArrayList<>();
		for (String name : new String[]{"Father", "Mother", "Spouse"})
		{
			Element r = child(e, name);
			if (r != null)
			{
				links.add(new String[]{name, related(tree, r).id});
			}
		}
		for (String name : new String[]{"Children", "Spouses"})
		{
			Element list = child(e, name);
			for (Node r = list == null ? null : list.getFirstChild(); r != null; r = r.getNextSibling())
			{
				if (r instanceof Element && "Relationship".equals(r.getLocalName()))
				{
					links.add(new String[]{name, related(tree, (Element) r).id});
				}
			}
		}
		Person p = new Person();
		p.id = newId();
		readPerson(p, e, false);
		tree.persons.put(p.id, p);
		for (String[] link : links)
		{
			Person other = tree.persons.get(link[1]);
			switch (link[0])
			{
				case "Father":
				case "Mother":
					setParent(tree, p, other, link[0].equals("Father"));
					break;
				case "Children":
					setParent(tree, other, p, !p.gender.equals("Female"));
					break;
				default:
					marry(p, other);
			}
		}
		return xml(201, idXml(p.id));
	}

	/** Reads Surname, GivenName, Gender, Birth and Death; with clear, an absent Birth or Death is removed. */
	private void readPerson(Person p, Element e, boolean clear)
	{
		String surname = text(e, "Surname"), givenName = text(e, "GivenName"), gender = text(e, "Gender");
		if (surname == null || givenName == null)
		{
			throw bad("Person needs Surname and GivenName");
		}
		p.surname = surname;
		p.givenName = givenName;
		p.gender = empty(gender) ? "Unknown" : gender;
		for (String type : new String[]{"Birth", "Death"})
		{
			Element v = child(e, type);
			Event ev = p.event(type);
			if (v == null)
			{
				if (clear && ev != null)
				{
					p.events.remove(ev);
				}
				continue;
			}
			if (ev == null)
			{
				ev = new Event();
				ev.id = newId();
				ev.type = type;
				p.events.add(ev);
			}
			ev.date = orEmpty(text(v, "Date"));
			ev.place = orEmpty(text(child(v, "Place"), "Name"));
		}
	}

	private Person related(Tree tree, Element relation)
	{
		String id = text(relation, "RelatedPersonId");
		if (empty(id))
		{
			throw bad(relation.getLocalName() + " needs a RelatedPersonId");
		}
		return person(tree, id);
	}

	private Reply addRelationship(Tree tree, Person p, byte[] body)
	{
		Element e = parse(body, "Relationship");
		Person x = related(tree, e);
		String relation = orEmpty(text(e, "Relation"));
		if (x == p)
		{
			throw bad("A person can't be related to itself");
		}
		if (relation.equals("Father") || relation.equals("Mother"))
		{
			setParent(tree, p, x, relation.equals("Father"));
		}
		else if (relation.equals("Child"))
		{
			setParent(tree, x, p, !p.gender.equals("Female"));
		}
		else
		{
			throw bad("Relation must be Father, Mother or Child");
		}
		return xml(201, "");
	}

	private static void setParent(Tree tree, Person child, Person parent, boolean father)
	{
		String old = father ? child.father : child.mother;
		if (old != null && !old.equals(parent.id) && tree.persons.containsKey(old))
		{
			tree.persons.get(old).children.remove(child.id);
		}
		if (father)
		{
			child.father = parent.id;
		}
		else
		{
			child.mother = parent.id;
		}
		if (!parent.children.contains(child.id))
		{
			parent.children.add(child.id);
		}
	}

	private static void marry(Person a, Person b)
	{
		if (!a.spouses.contains(b.id))
		{
			a.spouses.add(b.id);
		}
		if (!b.spouses.contains(a.id))
		{
			b.spouses.add(a.id);
		}
	}

	/** Writes a Person; attrs is put into the start tag (the namespace for a root element). */
	private static void personXml(StringBuilder sb, Tree tree, Person p, String attrs)
	{
		sb.append("<Person").append(attrs).append(">");
		vitalXml(sb, p.event("Birth"));
		if (!p.children.isEmpty())
		{
			sb.append("<Children>");
			for (String id : p.children)
			{
				relationXml(sb, "Relationship", id, "Child");
			}
			sb.append("</Children>");
		}
		if (p.photo == null)
		{
			sb.append("<DefaultPhoto/>");
		}
		else
		{
			sb.append("<DefaultPhoto>");
			tag(sb, "AttachmentId", p.photo.id);
			tag(sb, "PreviewIconUrl", p.photo.url);
			tag(sb, "PreviewSmallUrl", p.photo.url);
			tag(sb, "Url", p.photo.url);
			sb.append("</DefaultPhoto>");
		}
		vitalXml(sb, p.event("Death"));
		if (p.father != null)
		{
			relationXml(sb, "Father", p.father, "Father");
		}
		tag(sb, "Gender", p.gender);
		tag(sb, "GivenName", p.givenName);
		if (p.mother != null)
		{
			relationXml(sb, "Mother", p.mother, "Mother");
		}
		tag(sb, "PersonId", p.id);
		for (int i = 0; i < p.spouses.size(); i++)
		{
			String id = p.spouses.get(i);
			Person s = tree.persons.get(id);
			String role = s != null && s.gender.equals("Male") ? "Husband" : "Wife";
			if (i == 1)
			{
				sb.append("<Spouses>");
			}
			relationXml(sb, i == 0 ? "Spouse" : "Relationship", id, role);
		}
		if (p.spouses.size() > 1)
		{
			sb.append("</Spouses>");
		}
		tag(sb, "Surname", p.surname);
		sb.append("</Person>");
	}

	private static void relationXml(StringBuilder sb, String name, String id, String relation)
	{
		sb.append("<").append(name).append(">");
		tag(sb, "RelatedPersonId", id);
		tag(sb, "Relation", relation);
		tag(sb, "Type", "Biological");
		sb.append("</").append(name).append(">");
	}

	private static void vitalXml(StringBuilder sb, Event e)
	{
		if (e != null)
		{
			sb.append("<").append(e.type).append(">");
			tag(sb, "Date", e.date);
			tag(sb, "DateNormalized", e.date);
			sb.append("<Place>");
			tag(sb, "Name", e.place);
			sb.append("</Place>");
			tag(sb, "Type", e.type);
			sb.append("</").append(e.type).append(">");
		}
	}

	// Events and photos

	private Reply listEvents(Person p)
	{
		StringBuilder sb = new StringBuilder("<ArrayOfEvent xmlns=\"" + NS + "\">");
		for (Event e : p.events)
		{
			sb.append("<Event>");
			tag(sb, "Date", e.date);
			tag(sb, "Description", e.description);
			tag(sb, "EventId", e.id);
			sb.append("<Place>");
			tag(sb, "Name", e.place);
			sb.append("</Place>");
			tag(sb, "Type", e.type);
			sb.append("</Event>");
		}
		return xml(200, sb.append("</ArrayOfEvent>").toString());
	}

	/** A Birth or Death event updates the person's existing one, if any: a person has one of each. */
	private Reply addEvent(Person p, byte[] body)
	{
		Element e = parse(body, "Event");
		String type = text(e, "Type");
		if (empty(type))
		{
			throw bad("Event needs a Type");
		}
		Event ev = type.equals("Birth") || type.equals("Death") ? p.event(type) : null;
		if (ev == null)
		{
			ev = new Event();
			ev.id = newId();
			p.events.add(ev);
		}
		readEvent(ev, e);
		return xml(201, idXml(ev.id));
	}

	private static void readEvent(Event ev, Element e)
	{
		String type = text(e, "Type"), date = text(e, "Date"), description = text(e, "Description");
		Element place = child(e, "Place");
		if (!empty(type))
		{
			ev.type = type;
		}
		if (date != null)
		{
			ev.date = date;
		}
		if (place != null)
		{
			ev.place = orEmpty(text(place, "Name"));
		}
		if (description != null)
		{
			ev.description = description;
		}
	}

	private Photo newPhoto(HttpExchange ex, byte[] body)
	{
		if (body.length == 0)
		{
			throw bad("No image in the body");
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		Photo photo = new Photo();
		photo.id = newId();
		photo.data = body;
		photo.url = "http://" + (empty(host) ? "127.0.0.1:" + port() : host) + "/photos/" + photo.id + ".jpg";
		photos.put(photo.id, photo);
		return photo;
	}

	// Helpers

	private String newId()
	{
		return String.valueOf(++lastId);
	}

	private static String idXml(String id)
	{
		return "<string xmlns=\"" + STRING_NS + "\">" + esc(id) + "</string>";
	}

	private static void tag(StringBuilder sb, String name, String text)
	{
		sb.append("<").append(name).append(">").append(esc(text)).append("</").append(name).append(">");
	}

	private static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean empty(String s)
	{
		return s == null || s.isEmpty();
	}

	private static String orEmpty(String s)
	{
		return s == null ? "" : s;
	}

	private static Map<String, String> form(String s)
	{
		Map<String, String> map = new HashMap<>();
		for (String pair : s.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** The document's root element, whatever its namespace, if its name is root; otherwise a 400. */
	private static Element parse(byte[] body, String root)
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (root.equals(e.getLocalName()))
			{
				return e;
			}
		}
		catch (Exception e)
		{
			// falls through to the error
		}
		throw bad("The body must be a " + root + " document");
	}

	private static Element child(Element e, String name)
	{
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && name.equals(n.getLocalName()))
			{
				return (Element) n;
			}
		}
		return null;
	}

	/** The trimmed text of e's child element name, or null when there is none. */
	private static String text(Element e, String name)
	{
		Element c = child(e, name);
		return c == null ? null : c.getTextContent().trim();
	}
}
