/*
 * Holds the socket, action ("WSOC" or "WSOR"), command, message and context that ControlMessage
 * reads from its first parameter; the fields are set once by the constructor.
 */
package me.automove.partner;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;

public class ControlTaskParams {
    WebSocket socket;
    String action;
    String command;
    String message;
    Context context;

    ControlTaskParams(WebSocket socket, String action, String command,
                      String message,
                      Context context){
        this.socket = socket;
        this.action = action;
        this.command = command;
        this.message = message;
        this.context = context;
    }

}
