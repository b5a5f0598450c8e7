// Stand-in for the phone's media store (content://media/...) under Robolectric: serves _id and _data of the rows a test inserts.
package stubs;

/** Answers a picker's URI, .../images/media/<_id>, with that row. */
public class PhoneMediaStoreProvider extends PhoneContactsProvider
{
	public PhoneMediaStoreProvider()
	{
		super("_id", "_data");
	}
}
