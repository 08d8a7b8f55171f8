package com.jalsafen.request;

/**
 * Failure of a Perk API request executed synchronously.
 */
public class PerkRequestException extends Exception {

    public PerkRequestException(String message, ErrorType errorType, PerkResponse response) {
        this(message, errorType, response, null);
    }

    public PerkRequestException(String message, ErrorType errorType, PerkResponse response, Throwable cause) {
        super(message + " (" + errorType + ")", cause);
    }
}
