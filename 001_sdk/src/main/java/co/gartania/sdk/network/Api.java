/*
 * Holds a context field and a fixed base address for the gateway API.
 */
package co.gartania.sdk.network;

import android.content.Context;

public class Api {

    private Context context;
    
    private static final String baseUrl =  "https://api-gateway.example/staging/v/1/api/";
    
}
