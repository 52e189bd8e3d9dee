package com.allevia.IHelper;

/** One entry of Constants.REQUEST_WITH_KEY: a PEM request and the MY container holding its key. */
public class WrapperJson {
    public String alias;
    public String request;
}
