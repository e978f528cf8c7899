/*
 * Holds one event record: text attributes, a latitude/longitude pair and an average speed. All are
 * assigned once in the constructor and kept in private fields.
 */
package au.com.obvoria.logger;

class LVEvent{
    private String summary,sourceRef,name,region,description,clientName,category,routeType,id,colour;
    private double averageSpeed,latitude,longitude;

    /**
     * The parameter order differs from the field declarations. Latitude and longitude come second
     * and third, and averageSpeed comes last, so positional callers must follow this order.
     */
    public LVEvent(String summary, double latitude, double longitude, String sourceRef, String name, String region, String description, String clientName, String category, String routeType, String id, String colour, double averageSpeed) {
        this.summary = summary;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sourceRef = sourceRef;
        this.name = name;
        this.region = region;
        this.description = description;
        this.clientName = clientName;
        this.category = category;
        this.routeType = routeType;
        this.id = id;
        this.colour = colour;
        this.averageSpeed = averageSpeed;
    }

}
