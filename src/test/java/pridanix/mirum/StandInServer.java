package pridanix.mirum;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Runs the stand-in server (stubs/server/server.py) on the port that application_settings names,
 * as the README starts it.
 */
public final class StandInServer
{
    public static final int PORT = 18080;

    private static Process _process;

    private StandInServer()
    {
    }

    public static synchronized void start() throws IOException, InterruptedException
    {
        start( "stubs/server/content" );
    }

    /**
     * Runs the server on another content folder, unless one is running already.
     */
    public static synchronized void start( String content ) throws IOException, InterruptedException
    {
        if( _process != null && _process.isAlive() )
        {
            return;
        }
        _process = new ProcessBuilder( "python3", "stubs/server/server.py", "--port", String.valueOf( PORT ),
                                       "--accept-unsigned-receipts", "--content", content )
                .directory( new File( System.getProperty( "user.dir" ) ) )
                .redirectErrorStream( true )
                .redirectOutput( new File( "target/stand-in-server.log" ) )
                .start();
        Runtime.getRuntime().addShutdownHook( new Thread( _process::destroy ) );
        for( int i = 0; i < 100; i++ )
        {
            try( Socket ignored = new Socket( "localhost", PORT ) )
            {
                return;
            }
            catch( IOException e )
            {
                Thread.sleep( 100 );
            }
        }
        throw new IOException( "stand-in server did not start" );
    }

    /**
     * Stops the server, as when the device goes offline; start() runs it again.
     */
    public static synchronized void stop() throws InterruptedException
    {
        if( _process != null )
        {
            _process.destroy();
            _process.waitFor();
            _process = null;
        }
    }
}
