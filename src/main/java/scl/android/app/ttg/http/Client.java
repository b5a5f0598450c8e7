package scl.android.app.ttg.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 客户端访问类：family-tree web service over HTTP.
 *
 * Base URL: the system property "ttg.api.url", by default http://api.sample-host.example/ .
 * Every request but login and register carries the header "UserToken: <token>".
 * Request bodies are UTF-8 XML (Content-Type text/xml) unless said otherwise.
 *
 *   login              POST user/login                                  form body: username, password
 *                      reply User (with UserToken) or Error
 *   register           POST user/register                               body UserNew
 *                      reply UserNew (with UserToken) or Error
 *   getTrees           GET  trees                                       reply ArrayOfTree
 *   getPersons         GET  trees/{treeID}/persons                      reply ArrayOfPerson
 *   getPerson          GET  trees/{treeID}/persons/{personID}           reply Person
 *   getPersonEvents    GET  trees/{treeID}/persons/{personID}/events    reply ArrayOfEvent
 *   addPerson          POST trees/{treeID}/persons                      body Person (with Father, Mother,
 *                      Children or Spouse); reply the new id as a serialized string
 *   updatePerson       PUT  trees/{treeID}/persons/{personID}           body Person
 *   addRelationship    POST trees/{treeID}/persons/{personID}/relationships   body Relationship
 *   addPersonEvent     POST trees/{treeID}/persons/{personID}/events    body Event
 *   updatePersonEvent  PUT  trees/{treeID}/persons/{personID}/events/{eventID}  body Event
 *   uploadPersonIcon   POST trees/{treeID}/persons/{personID}/photo     body the image file (image/jpeg)
 *   uploadTreeIcon     POST trees/{treeID}/icon?name=..&description=..  body the image file (image/jpeg)
 *   downloadBitmapFromURL  GET the given URL (a photo's Url)
 *
 * A failure is an Error document with a status of 400 or above. String methods return the reply's
 * body, error documents included, and "" when the server can't be reached; addPerson returns ""
 * unless the server accepted. Boolean methods return whether the server accepted (status 2xx).
 */
public class Client
{
	public static final String DEFAULT_URL = "http://api.sample-host.example/";

	private String url(String path)
	{
		return System.getProperty("ttg.api.url", DEFAULT_URL) + path;
	}

	private static String enc(String s) throws IOException
	{
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Sends one request; returns {status, body}, or null when the server can't be reached.
	 */
	private Object[] send(String method, String path, String token, String type, byte[] body)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url(path)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (token != null)
			{
				conn.setRequestProperty("UserToken", token);
			}
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int status = conn.getResponseCode();
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new Object[]{status, new String(readAll(is), StandardCharsets.UTF_8).trim()};
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (is != null)
		{
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1; )
			{
				bos.write(buf, 0, n);
			}
			is.close();
		}
		return bos.toByteArray();
	}

	private static final String XML = "text/xml; charset=utf-8";

	private String text(String method, String path, String token, String xml)
	{
		Object[] res = send(method, path, token, XML, xml == null ? null : xml.getBytes(StandardCharsets.UTF_8));
		return res == null ? "" : (String) res[1];
	}

	private boolean ok(String method, String path, String token, String type, byte[] body)
	{
		Object[] res = send(method, path, token, type, body);
		return res != null && (Integer) res[0] < 300;
	}

	private boolean ok(String method, String path, String token, String xml)
	{
		return ok(method, path, token, XML, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String person(String treeID, String personID)
	{
		return "trees/" + treeID + "/persons/" + personID;
	}

	public String login(String id, String pwd)
	{
		try
		{
			Object[] res = send("POST", "user/login", null, "application/x-www-form-urlencoded",
					("username=" + enc(id) + "&password=" + enc(pwd)).getBytes(StandardCharsets.UTF_8));
			return res == null ? "" : (String) res[1];
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public String register(String xml)
	{
		return text("POST", "user/register", null, xml);
	}

	public String getTrees(String token)
	{
		return text("GET", "trees", token, null);
	}

	public String getPersons(String treeID, String token)
	{
		return text("GET", "trees/" + treeID + "/persons", token, null);
	}

	public String getPerson(String treeID, String personID, String token)
	{
		return text("GET", person(treeID, personID), token, null);
	}

	public String getPersonEvents(String treeID, String personID, String token)
	{
		return text("GET", person(treeID, personID) + "/events", token, null);
	}

	public String addPerson(String xml, String treeID, String token)
	{
		Object[] res = send("POST", "trees/" + treeID + "/persons", token, XML, xml.getBytes(StandardCharsets.UTF_8));
		return res == null || (Integer) res[0] >= 300 ? "" : (String) res[1];
	}

	public boolean updatePerson(String xml, String treeID, String personID, String token)
	{
		return ok("PUT", person(treeID, personID), token, xml);
	}

	public boolean addRelationship(String xml, String treeID, String personID, String token)
	{
		return ok("POST", person(treeID, personID) + "/relationships", token, xml);
	}

	public boolean addPersonEvent(String xml, String treeID, String personID, String token)
	{
		return ok("POST", person(treeID, personID) + "/events", token, xml);
	}

	public boolean updatePersonEvent(String xml, String treeID, String personID, String eventID, String token)
	{
		return ok("PUT", person(treeID, personID) + "/events/" + eventID, token, xml);
	}

	public boolean uploadPersonIcon(String filename, String treeID, String personID, String token)
	{
		byte[] image = readFile(filename);
		return image != null && ok("POST", person(treeID, personID) + "/photo", token, "image/jpeg", image);
	}

	public boolean uploadTreeIcon(String filename, String treeID, String name, String description, String token)
	{
		byte[] image = readFile(filename);
		try
		{
			return image != null && ok("POST", "trees/" + treeID + "/icon?name=" + enc(name) + "&description=" + enc(description),
					token, "image/jpeg", image);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static byte[] readFile(String filename)
	{
		try
		{
			return readAll(new FileInputStream(filename));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public Bitmap downloadBitmapFromURL(String url)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() >= 300)
			{
				return null;
			}
			byte[] data = readAll(conn.getInputStream());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
