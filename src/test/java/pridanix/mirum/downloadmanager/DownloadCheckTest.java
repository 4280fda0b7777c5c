/*
 * Tests that DpsDownloadManager accepts a download only when its bytes match the md5 it is given,
 * in lowercase hex, uppercase hex or Base64. The digest is computed from a local copy of
 * style.css. The download helper creates a task through the manager, starts it and blocks until
 * onTaskDone hands back the status, error and last progress count, or until ten seconds pass. Each
 * download is staged under a temp folder beside the target's folder; the mismatch case asserts
 * that neither the staging file nor the target remains.
 */
package pridanix.mirum.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.MainApplication;
import pridanix.mirum.StandInServer;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.operation.exceptions.DistributionException;

/**
 * A download reaches its destination only when it matches the md5 the manifest gives (hex or
 * Base64); otherwise it fails with INVALID_MD5 and leaves no file behind.
 */
@RunWith( RobolectricTestRunner.class )
public class DownloadCheckTest
{
    private static final String URL = "http://127.0.0.1:" + StandInServer.PORT + "/eds/publication/sample/Article/free/contents/";

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void downloadsAreCheckedAgainstTheirMd5() throws Exception
    {
        final DpsDownloadManager manager = MainApplication.getApplication().getApplicationGraph().get( DpsDownloadManager.class );
        // Local stub copy of the served file; the later byte comparison requires the downloaded
        // style.css to be identical to it.
        final byte[] css = Files.readAllBytes( new File( "stubs/server/content/package/html/style.css" ).toPath() );
        final byte[] md5 = MessageDigest.getInstance( "MD5" ).digest( css );
        final StringBuilder hex = new StringBuilder();
        for( byte b : md5 )
        {
            // b & 0xff turns the signed byte into 0–255 so that %02x always gives two digits, for
            // example byte -1 becomes 255 and prints ff; the 16-byte digest becomes 32 hex
            // characters.
            hex.append( String.format( "%02x", b & 0xff ) );
        }
        final File dir = Files.createTempDirectory( "downloads" ).toFile();

        // A well-formed 32-digit hex value that is not the file's digest, so the error code can
        // only be INVALID_MD5.
        final Result wrong = download( manager, "style.css", new File( dir, "a/style.css" ), "0123456789abcdef0123456789abcdef" );
        assertEquals( DpsDownloadTaskStatus.FAILED, wrong.status );
        assertEquals( ViewerExceptionCode.INVALID_MD5, ( (DistributionException) wrong.error ).getErrorCode() );
        // Both the target a/style.css and its staging copy temp/a/style.css must be gone after the
        // md5 mismatch.
        assertFalse( new File( dir, "a/style.css" ).exists() || new File( dir, "temp/a/style.css" ).exists() );

        // Uppercase hex of the correct digest passes, so the hex comparison ignores case.
        final Result right = download( manager, "style.css", new File( dir, "b/style.css" ), hex.toString().toUpperCase() );
        assertEquals( DpsDownloadTaskStatus.SUCCEEDED, right.status );
        assertArrayEquals( css, Files.readAllBytes( new File( dir, "b/style.css" ).toPath() ) );
        // bytes holds the last total reported by onTaskProgress, which must equal the whole file
        // length.
        assertEquals( css.length, right.bytes );

        // The same digest as Base64 without line breaks is also accepted.
        assertEquals( DpsDownloadTaskStatus.SUCCEEDED,
                      download( manager, "style.css", new File( dir, "c/style.css" ), Base64.encodeToString( md5, Base64.NO_WRAP ) ).status );

        // With no md5 given, a source the server does not have fails with NOT_FOUND.
        final Result missing = download( manager, "missing.css", new File( dir, "d/missing.css" ), null );
        assertEquals( ViewerExceptionCode.NOT_FOUND, ( (DistributionException) missing.error ).getErrorCode() );
        // The static check also accepts the lowercase hex form against the file already written
        // under b.
        assertTrue( DpsDownloadRunnable.isMd5Valid( new File( dir, "b/style.css" ), hex.toString() ) );
    }

    private static Result download( DpsDownloadManager manager, String source, File to, String md5 ) throws Exception
    {
        final BlockingQueue< Result > done = new LinkedBlockingQueue<>();
        final Result result = new Result();
        // The staging path is built from the target's grandparent: for to = dir/b/style.css the
        // task stages at dir/temp/b/style.css.
        final DpsDownloadTask task = manager.createDownload( new URL( URL + source ), new File( to.getParentFile().getParentFile(), "temp/" + to.getParentFile().getName() + "/" + source ), to, md5, null,
                                                             new IDpsDownloadTaskResponse()
                                                             {
                                                                 @Override
                                                                 public void onTaskStarted( DpsDownloadTask t )
                                                                 {
                                                                 }

                                                                 @Override
                                                                 public void onTaskProgress( DpsDownloadTask t, long total, long expected )
                                                                 {
                                                                     // Each call overwrites the count, so after
                                                                     // completion it holds the last reported total.
                                                                     result.bytes = total;
                                                                 }

                                                                 @Override
                                                                 public void onTaskDone( DpsDownloadTask t, DpsDownloadTaskStatus status, Throwable error )
                                                                 {
                                                                     result.status = status;
                                                                     result.error = error;
                                                                     // The queue is filled only here, so poll returns
                                                                     // once the task finishes, or null after ten seconds,
                                                                     // which makes the caller's field access fail.
                                                                     done.add( result );
                                                                 }
                                                             } );
        task.start();
        return done.poll( 10, TimeUnit.SECONDS );
    }

    /**
     * The fields are volatile, so values written from whichever thread runs the callbacks are
     * visible to the test thread.
     */
    private static final class Result
    {
        volatile DpsDownloadTaskStatus status;
        volatile Throwable error;
        volatile long bytes;
    }
}
