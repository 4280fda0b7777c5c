/*
 * Tracks whether the device has a connected network and announces changes through a signal. Each
 * resumed activity is added as a monitor and removed on pause. While any monitor exists, a
 * connectivity broadcast receiver feeds the active NetworkInfo into updateNetworkInfo, which
 * caches it and dispatches a PropertyChange when it differs. isOnline reads that cache while
 * monitored and otherwise asks ConnectivityManager directly, all under the instance lock.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils 
{
  /**
   * Built once by the injector; the Application is the context used to register and unregister the
   * receiver, and the lifecycle callbacks registered here tie monitoring to activities.
   */
  @Inject
  public NetworkUtils(SignalFactory signalFactory, Application app)
  {
    _context = app;

    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
    {
      @Override
	  public void onActivityStarted(Activity activity) { }
      
      @Override
	  public void onActivityResumed(Activity activity) 
      {
    	  // An activity counts as a monitor only from resume to pause, so the receiver is live
    	  // only while some activity is resumed.
    	  monitorNetworkState(activity);
      }

      @Override
	  public void onActivityPaused(Activity activity) 
      {
    	  stopMonitoringNetworkState(activity);
      }
      
      @Override
	  public void onActivityStopped(Activity activity) { }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

      @Override
	  public void onActivityDestroyed(Activity activity) { }
      
      @Override
	  public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    });
    
    _networkChangedSignal = signalFactory.createSignal();
  }

  synchronized public void monitorNetworkState(Object object)
  {
    // The first monitor registers the receiver and refreshes the cache at once, since changes
    // missed while unregistered would leave _networkInfo and _isConnected stale; later calls find
    // the set non-empty and skip this.
    if (_networkMonitors.isEmpty())
    {
      DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
      _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      
      // Update the network state; we have to do this if there are monitors, or the network state will be out of date.
      updateNetworkInfo();
    }

    if (_networkMonitors.add(object))
      DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", object);
  }

  synchronized public void stopMonitoringNetworkState(Object object)
  {
    // Unregister only when the object leaving is the last monitor; an unknown object, or one of
    // several, leaves the receiver registered.
    if (_networkMonitors.size() == 1 && _networkMonitors.contains(object))
    {
      DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
      _context.unregisterReceiver(_connectivityReceiver);
    }

    if (_networkMonitors.remove(object))
      DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", object);
  }

  public void updateNetworkInfo()
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
  }

  synchronized void updateNetworkInfo(NetworkInfo networkInfo)
  {
    if (_connectivityManager == null)
      _connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);

    boolean hasNetworkChanged = false;
    NetworkInfo oldNetworkInfo = _networkInfo;
    // Example: with null cached and a connected Wi-Fi info arriving, the infos differ,
    // _networkInfo is replaced and _isConnected becomes true, so a change is dispatched; a null
    // arrival sets _isConnected false.
    if (!areNetworkInfosEqual(_networkInfo, networkInfo))
    {
      hasNetworkChanged = true;
      _networkInfo = networkInfo;
      _isConnected = _networkInfo != null ? _networkInfo.isConnected() : false;
    }
    else if (_networkInfo != null)
    {
      // The field comparison leaves out isConnected, so when infos compare equal the cached object
      // is kept and only a mismatch between its isConnected and the stored flag counts as a
      // change.
      if (_networkInfo.isConnected() != _isConnected)
      {
        hasNetworkChanged = true;
        _isConnected = _networkInfo.isConnected();
      }
    }

    if (hasNetworkChanged)
    {
      // Log the network info for debugging purposes.
      if (_networkInfo != null)
      {
        DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.toStringHelper(_networkInfo)
          .add("type", _networkInfo.getTypeName())
          .add("subtype", _networkInfo.getSubtypeName())
          .add("extra", _networkInfo.getExtraInfo())
          .add("state", _networkInfo.getState())
          .add("detailedState", _networkInfo.getDetailedState())
          .add("isAvailable", _networkInfo.isAvailable())
          .add("isFailover", _networkInfo.isFailover())
          .add("isRoaming", _networkInfo.isRoaming())
          .add("reason", _networkInfo.getReason())
          .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
          .toString());
      }
      else
      {
        DpsLog.d(DpsLogCategory.UTILS, "Network: none");
      }

      // Fire the change event.
      PropertyChange<NetworkUtils> networkChange = new PropertyChange<NetworkUtils>(this, null, oldNetworkInfo, _networkInfo, this);
      // Listeners get a PropertyChange built from the previous and current info; nothing fires
      // when neither the info nor the flag changed.
      _networkChangedSignal.dispatch(networkChange);
    }
  }

  synchronized public boolean isOnline()
  {
    boolean online;

    // With monitors present the receiver keeps _isConnected current, so the cached flag is used;
    // otherwise the system is asked on every call and the cache is left untouched.
    if (!_networkMonitors.isEmpty())
    {
      online = _isConnected;
    }
    else
    {
      // If nothing is monitoring the network, just ask the ConnectivityManager.
      ConnectivityManager connectivityManager = (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

      online = networkInfo != null && networkInfo.isConnected();
    }

    return online;
  }

  public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal()
  {
    return _networkChangedSignal;
  }

  /**
   * Two infos are equal when they are the same reference, including both null, or when type,
   * subtype, state, detailed state, availability, failover, roaming, extra info and reason all
   * match; exactly one null is unequal.
   */
  boolean areNetworkInfosEqual(NetworkInfo network1, NetworkInfo network2)
  {
    boolean equal = true;

    if (network1 != network2)
    {
      if (network1 != null && network2 != null)
      {
        if (!Objects.equal(network1.getType(), network2.getType()) ||
            !Objects.equal(network1.getSubtype(), network2.getSubtype()) ||
            !Objects.equal(network1.getState(), network2.getState()) ||
            !Objects.equal(network1.getDetailedState(), network2.getDetailedState()) ||
            !Objects.equal(network1.isAvailable(), network2.isAvailable()) ||
            !Objects.equal(network1.isFailover(), network2.isFailover()) ||
            !Objects.equal(network1.isRoaming(), network2.isRoaming()) ||
            !Objects.equal(network1.getExtraInfo(), network2.getExtraInfo()) ||
            !Objects.equal(network1.getReason(), network2.getReason()))
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }

    return equal;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Data Members
  //////////////////////////////////////////////////////////////////////////
  private Context                                           _context;
  private ConnectivityManager                               _connectivityManager;
  private boolean                                           _isConnected = false;
  private NetworkInfo                                       _networkInfo = null;
  /**
   * A HashSet, so adding the same object twice counts once; an empty set means the receiver is not
   * registered.
   */
  private final Set<Object>                                 _networkMonitors = new HashSet<Object>();
  private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;
  private BroadcastReceiver                                 _connectivityReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Queries the active network instead of reading the intent's extras, then takes the same
      // update path used when monitoring starts.
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      updateNetworkInfo(networkInfo);
    }
  };

}
