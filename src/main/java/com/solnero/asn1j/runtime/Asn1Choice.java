package com.solnero.asn1j.runtime;

/** A CHOICE: choiceID names the alternative (from 1), element holds it. */
public abstract class Asn1Choice extends Asn1Type {

    protected int choiceID;
    protected Asn1Type element;

    public void setElement(int choiceID, Asn1Type element) {
        this.choiceID = choiceID;
        this.element = element;
    }

    public Asn1Type getElement() {
        return element;
    }

    public int getChoiceID() {
        return choiceID;
    }

    public abstract String getElemName();
}
