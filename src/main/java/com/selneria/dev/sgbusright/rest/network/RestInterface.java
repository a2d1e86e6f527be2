package com.selneria.dev.sgbusright.rest.network;

import com.selneria.dev.sgbusright.rest.model.BusArrival;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The LTA DataMall calls, resolved against RestService.getServerUrl().
 */
public interface RestInterface {

    /**
     * Asks for the next buses at a stop. A null serviceNo leaves the parameter out, so every
     * service at the stop is answered.
     *
     * @param stopCode  The Bus Stop Code.
     * @param serviceNo The Service No, or null for the whole stop.
     * @return The arrivals at the stop.
     */
    @GET("/BusArrivalv2")
    BusArrival getBusArrival(@Query("BusStopCode") String stopCode, @Query("ServiceNo") String serviceNo);
}
