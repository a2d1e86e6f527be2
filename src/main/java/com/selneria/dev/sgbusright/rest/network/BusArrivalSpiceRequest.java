package com.selneria.dev.sgbusright.rest.network;

import com.selneria.dev.sgbusright.rest.model.BusArrival;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Requests the arrivals at one stop, for every service or for one, through RestService.
 */
public class BusArrivalSpiceRequest extends RetrofitSpiceRequest<BusArrival, RestInterface> {

    private String stopCode;
    private String serviceNo;

    /**
     * Requests every service at the stop.
     *
     * @param stopCode The Bus Stop Code.
     */
    public BusArrivalSpiceRequest(String stopCode) {
        this(stopCode, null);
    }

    /**
     * Requests one service at the stop.
     *
     * @param stopCode  The Bus Stop Code.
     * @param serviceNo The Service No.
     */
    public BusArrivalSpiceRequest(String stopCode, String serviceNo) {
        super(BusArrival.class, RestInterface.class);
        this.stopCode = stopCode;
        this.serviceNo = serviceNo;
    }

    @Override
    public BusArrival loadDataFromNetwork() throws Exception {
        return getService().getBusArrival(stopCode, serviceNo);
    }
}
