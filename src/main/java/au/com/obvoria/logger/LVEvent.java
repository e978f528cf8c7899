package au.com.obvoria.logger;

/**
 * Holds one event's summary, position, source, route details, colour and average speed. Every
 * field is set only in the constructor.
 */
class LVEvent{
    private String s,sr,n,r,d,cl,c,rt,id,col;
    private double asv,lt,ln;

    public LVEvent(String summary, double latitude, double longitude, String sourceRef, String name, String region, String description, String clientName, String category, String routeType, String id, String colour, double averageSpeed) {
        this.s = summary;
        this.lt = latitude;
        this.ln = longitude;
        this.sr = sourceRef;
        this.n = name;
        this.r = region;
        this.d = description;
        this.cl = clientName;
        this.c = category;
        this.rt = routeType;
        this.id = id;
        this.col = colour;
        this.asv = averageSpeed;
    }

}
