/*
 * An ExoPlayer HTTP data source factory whose created sources are IcyHttpDataSource objects. They
 * all share this factory's OkHttp call factory, user agent, transfer listener and optional cache
 * control. Each source starts with its own empty request properties and no content-type predicate.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.Call;

public final class IcyDataSourceFactory extends HttpDataSource.BaseFactory {

    private final TransferListener<? super DataSource> transferListener;
    private final String userAgent;
    private final CacheControl cacheControl;
    private final Call.Factory callFactory;



    public IcyDataSourceFactory(Call.Factory callFactory, String userAgent,
                                TransferListener<? super DataSource> listener) {
        // With a null cache control, buildRequest adds no cache setting to the requests.
        this(callFactory, userAgent, listener, null);
    }

    public IcyDataSourceFactory(Call.Factory callFactory, String userAgent,
                                TransferListener<? super DataSource> listener,
                                CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.transferListener = listener;
        this.cacheControl = cacheControl;
    }

    protected final IcyHttpDataSource createHttpDataSource(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new IcyHttpDataSource(callFactory, userAgent, null, transferListener, cacheControl);
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return createHttpDataSource(defaultRequestProperties);
    }


}
