/*
 * Holds a server's name, coordinates and a distance set from outside; only the distance takes part
 * in ordering.
 */
package com.example.lichunyu.wifi_aide;

/**
 * A speed-test server: its upload URL (name), position and distance from the phone. Sorting puts
 * the nearest first.
 */
public class UrlAddress implements Comparable<UrlAddress> {
    private String name;
    private double latitude;
    private double longitude;
    private double distance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public int compareTo(UrlAddress other) {
        // Ascending by distance: 1.5 sorts before 3.2, equal distances compare as 0, and NaN sorts
        // after every number.
        return Double.compare(distance, other.distance);
    }
}
