package unnamed;

public class ApiClients {
    private static alp   servicesRetrofit;
    private static alp secondaryRetrofit;
    private static alp tertiaryRetrofit;
    private static alp   musicApiRetrofit;

    /**
     * The client is built on the first call and the same instance is returned after that.
     */
    public static alp getMusicApiRetrofit() {
        if(musicApiRetrofit==null)
            musicApiRetrofit=new alp.a()
                    .a("http://api-one.example/s0/api/Services/MusicClound/")
                    .a(als.a())
                    .a();
        return musicApiRetrofit;
    }
    public static alp getServicesRetrofit() {
        if(servicesRetrofit==null)
            servicesRetrofit=new alp.a()
                    .a("http://api-two.example/s0/api/Services/")
                    .a(als.a())
                    .a();
        return servicesRetrofit;
    }
}
