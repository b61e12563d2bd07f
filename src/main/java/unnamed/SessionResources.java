package unnamed;

/**
 * Resources held for the whole session, released by MainWindowListener before the program
 * exits. Each slot is null while nothing holds it.
 */
public class SessionResources {

	public interface Resource {
		void release();
	}

	public static Resource primaryResource;
	public static Resource secondaryResource;
	public static Resource tertiaryResource;
	public static Resource fourthResource;
	public static Resource fifthResource;

}
