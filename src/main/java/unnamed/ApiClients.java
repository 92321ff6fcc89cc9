/*
 * Holds process-wide Retrofit instances that are created on first request. Each getter builds its
 * instance once, with a base URL passed through ApiUrls.server and a Gson converter, then returns
 * that same object on later calls. So every service created from one instance shares its base URL
 * and JSON mapping.
 */
package unnamed;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClients {
    private static Retrofit   servicesRetrofit;
    private static Retrofit secondaryRetrofit;
    private static Retrofit tertiaryRetrofit;
    private static Retrofit   musicApiRetrofit;

    public static Retrofit getMusicApiRetrofit() {
        if(musicApiRetrofit==null)
            musicApiRetrofit=new Retrofit.Builder()
                    .baseUrl(ApiUrls.server("http://api-one.example/s0/api/Services/MusicClound/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        return musicApiRetrofit;
    }
    public static Retrofit getServicesRetrofit() {
        if(servicesRetrofit==null)
            servicesRetrofit=new Retrofit.Builder()
                    .baseUrl(ApiUrls.server("http://api-two.example/s0/api/Services/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        return servicesRetrofit;
    }
}
