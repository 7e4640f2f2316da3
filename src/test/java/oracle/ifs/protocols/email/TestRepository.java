/*
 * Starts the IfsTest repository service once per JVM and opens sessions on it for the tests. The
 * first connect() deletes target/test-repository before starting the service, and later calls
 * reuse the running service. Because connect() is synchronized, two first calls cannot start the
 * service twice. As a ParserCallback it passes definitions through unchanged and rethrows every
 * exception it is given.
 */
package oracle.ifs.protocols.email;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;

import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.CleartextCredential;
import oracle.ifs.common.ConnectOptions;
import oracle.ifs.common.IfsException;

/** The tests' repository: service IfsTest, made anew once a test run. */
public class TestRepository implements ParserCallback
{
  private static LibraryService service_;

  public static synchronized LibrarySession connect(String user, String password) throws Exception
  {
    if (service_ == null)
    {
      File folder = new File("target/test-repository");
      if (folder.exists())
        Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      service_ = LibraryService.startService("IfsTest", "ifs");
    }
    return service_.connect(new CleartextCredential(user, password), new ConnectOptions());
  }

  public static LibrarySession joe() throws Exception { return connect("joe", "joepw"); }

  public LibraryObjectDefinition preOperation(LibraryObject o, LibraryObjectDefinition def) { return def; }

  public void postOperation(LibraryObject o) throws IfsException { }

  public void signalException(IfsException e) throws IfsException { throw e; }
}
