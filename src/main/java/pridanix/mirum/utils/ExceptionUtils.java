package pridanix.mirum.utils;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

@Singleton
public class ExceptionUtils
{
    /**
     * Coarse categories for the UI. OTHER covers every error code not mapped in
     * getDownloadFailureType.
     */
    public enum DownloadFailureType
    {
        NETWORK,
        FULL_DISK,
        OTHER
    }

    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;

    @Inject
    public ExceptionUtils(final NetworkUtils networkUtils,
                          final FileUtils fileUtils)
    {
        _networkUtils = networkUtils;
        _fileUtils = fileUtils;
    }

    /**
     * Converts an IOException to a DistributionException. This should be the preferred way to set errorCode when
     * throwing a DistributionException from within code that catches an IOException.
     */
    public DistributionException convertIOException(final IOException ex)
    {
        // Checks run in order: exception type, then connectivity, then free space below 30000000.
        // So a full disk while offline is reported as NETWORK_UNAVAILABLE.
        DistributionException de;
        // These types count as network failures without a connectivity check.
        // InterruptedIOException also covers socket timeouts.
        if (ex instanceof SocketException || ex instanceof UnknownHostException || ex instanceof InterruptedIOException || ex instanceof SSLException)
        {
            // no network error
            de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", ex, null, -1);
        }
        else if (!_networkUtils.isOnline())
        {
            // no network error
            de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", ex, null, -1);
        }
        else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L)
        {
            // out of disk space error
            de = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", ex, null, -1);
        }
        else
        {
            // unknown error
            de = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", ex, null, -1);
        }
        return de;
    }

    /**
     * Maps the {@link Throwable}'s DistributionException's error code to a very generic failure type which can be used to display in the UI.
     */
    public DownloadFailureType getDownloadFailureType(final Throwable throwable)
    {
        // Anything that is not a DistributionException, including null, maps to OTHER.
        DownloadFailureType downloadFailureType = DownloadFailureType.OTHER;
        if (throwable instanceof DistributionException)
        {
            DistributionException de = (DistributionException)throwable;
            final ViewerExceptionCode errorCode = de.getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                downloadFailureType = DownloadFailureType.NETWORK;
            }
            else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            {
                downloadFailureType = DownloadFailureType.FULL_DISK;
            }
        }

        return downloadFailureType;
    }
}
