package com.talnolio.jrebel.xml;

public class RebelXmlGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RebelXmlGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
