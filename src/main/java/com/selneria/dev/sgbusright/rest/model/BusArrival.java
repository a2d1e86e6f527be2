package com.selneria.dev.sgbusright.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer of the LTA DataMall BusArrivalv2 service for one bus stop: every service that calls
 * there, each with its next three buses. Field names follow the service's JSON.
 */
public class BusArrival {

    @SerializedName("BusStopCode")
    private String busStopCode;

    @SerializedName("Services")
    private List<Services> services;

    public String getBusStopCode() {
        return busStopCode;
    }

    public List<Services> getServices() {
        return services;
    }

    /**
     * One bus service at the stop and its next three buses.
     */
    public static class Services {

        @SerializedName("ServiceNo")
        private String serviceNo;

        @SerializedName("NextBus")
        private NextBus nextBus;

        @SerializedName("NextBus2")
        private NextBus nextBus2;

        @SerializedName("NextBus3")
        private NextBus nextBus3;

        public String getServiceNo() {
            return serviceNo;
        }

        /**
         * Returns the next bus, the same as getNextBus(1).
         */
        public NextBus getNextBus() {
            return getNextBus(1);
        }

        /**
         * Returns the n-th next bus, n from 1 to 3 (NextBus, NextBus2, NextBus3). Any other n, or a
         * bus missing from the answer, gives null.
         */
        public NextBus getNextBus(int n) {
            switch (n) {
                case 1:
                    return nextBus;
                case 2:
                    return nextBus2;
                case 3:
                    return nextBus3;
                default:
                    return null;
            }
        }

        /**
         * One expected bus. Every value is a string; EstimatedArrival reads like
         * "2026-12-16T14:46:27+08:00" and is empty when there is no estimate.
         */
        public static class NextBus {

            @SerializedName("EstimatedArrival")
            private String estimatedArrival;

            @SerializedName("Latitude")
            private String latitude;

            @SerializedName("Longitude")
            private String longitude;

            @SerializedName("VisitNumber")
            private String visitNumber;

            @SerializedName("Load")
            private String load;

            @SerializedName("Feature")
            private String feature;

            public String getEstimatedArrival() {
                return estimatedArrival;
            }

            public String getLatitude() {
                return latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public String getVisitNumber() {
                return visitNumber;
            }

            public String getLoad() {
                return load;
            }

            public String getFeature() {
                return feature;
            }
        }
    }
}
