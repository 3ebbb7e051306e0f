/*
 * Stands for: the two servers the app talks to (the account/sync API and the radar server), run
 * together on loopback as a working replacement (see ApiServer and RadarServer). Start it from a
 * test with start(0) (free ports) or start(port), or from the command line:
 *
 *   java -cp <classes> stubs.server.ReplacementServers [apiPort [radarPort]]
 *
 * The app uses it when the system properties alvafen.server.url and alvafen.radar.url name it
 * (Environment.serverURL()/radarURL()); pointAppHere() sets them in this JVM.
 */
package stubs.server;

import java.io.IOException;

public class ReplacementServers {

    public static final String SERVER_URL_PROPERTY = "alvafen.server.url";
    public static final String RADAR_URL_PROPERTY = "alvafen.radar.url";

    private final ApiServer api = new ApiServer();
    private final RadarServer radar = new RadarServer();

    /** Starts both; the radar server takes the next free port (or radarPort when given). */
    public ReplacementServers start(int apiPort) throws IOException {
        return start(apiPort, apiPort == 0 ? 0 : apiPort + 1);
    }

    public ReplacementServers start(int apiPort, int radarPort) throws IOException {
        api.start(apiPort);
        try {
            radar.start(radarPort);
        } catch (IOException e) {
            api.stop();
            throw e;
        }
        return this;
    }

    public void stop() {
        radar.stop();
        api.stop();
    }

    public ApiServer api() {
        return api;
    }

    public RadarServer radar() {
        return radar;
    }

    /** Points the app in this JVM at these servers. */
    public ReplacementServers pointAppHere() {
        System.setProperty(SERVER_URL_PROPERTY, api.getUrl());
        System.setProperty(RADAR_URL_PROPERTY, radar.getUrl());
        return this;
    }

    public static void main(String[] args) throws Exception {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int radarPort = args.length > 1 ? Integer.parseInt(args[1]) : (apiPort == 0 ? 0 : apiPort + 1);
        ReplacementServers servers = new ReplacementServers().start(apiPort, radarPort);
        System.out.println("API server:   " + servers.api().getUrl());
        System.out.println("Radar server: " + servers.radar().getUrl());
        System.out.println("Run the app with -D" + SERVER_URL_PROPERTY + "=" + servers.api().getUrl()
                + " -D" + RADAR_URL_PROPERTY + "=" + servers.radar().getUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
        Thread.currentThread().join();
    }
}
