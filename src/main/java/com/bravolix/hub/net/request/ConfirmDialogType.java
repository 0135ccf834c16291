package com.bravolix.hub.net.request;

import android.content.Context;

import com.bravolix.hub.net.Request;

/**
 * The request type the recall screen checks a finished transfer against (by class) to bring its
 * progress dialog back once the transfer's dialog is dismissed. Nothing sends one yet.
 */
public class ConfirmDialogType extends Request {

    public ConfirmDialogType(Context c) {
        super(c) ;
    }
}
