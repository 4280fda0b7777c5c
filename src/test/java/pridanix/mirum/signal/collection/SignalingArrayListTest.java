/*
 * Checks that SignalingArrayList tells the listeners on its add and remove signals about each
 * change, passing a list of the elements involved. The static signal factory is set once, before
 * any list is built.
 */
package pridanix.mirum.signal.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pridanix.mirum.signal.SignalFactory;

public class SignalingArrayListTest
{
    /**
     * Outside the application graph nothing injects _signalFactory, so it is assigned here before
     * the first list is made.
     */
    @BeforeClass
    public static void injectStatics()
    {
        // What SignalingArrayList$$StaticInjection does when the graph injects statics.
        SignalingArrayList._signalFactory = new SignalFactory();
    }

    @Test
    public void additionsAndRemovalsReachTheListenerWithWhatChanged()
    {
        final SignalingArrayList< String > list = new SignalingArrayList<>();
        final List< List< String > > added = new ArrayList<>();
        final List< List< String > > removed = new ArrayList<>();
        // Each dispatch appends one list, so the recorded lists show how elements were grouped per
        // call.
        list._addSignal.add( added::add );
        list._removeSignal.add( removed::add );

        list.add( "a" );
        list.addAll( Arrays.asList( "b", "c" ) );
        list.remove( "b" );
        list.clear();
        // Clearing an empty list sends nothing: removed ends with two lists, not three.
        list.clear();

        assertEquals( Arrays.asList( Arrays.asList( "a" ), Arrays.asList( "b", "c" ) ), added );
        // remove("b") reports [b]; the first clear reports what remained, [a, c], in list order.
        assertEquals( Arrays.asList( Arrays.asList( "b" ), Arrays.asList( "a", "c" ) ), removed );
        assertTrue( list.isEmpty() );
    }
}
