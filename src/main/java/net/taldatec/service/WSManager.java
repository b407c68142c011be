package net.taldatec.service;

@SuppressWarnings("unused")
public class WSManager {

    @Override
    public String toString() {
        // Prefixes the default Object text, for example " WSM net.taldatec.service.WSManager@1b6d3586".
        return " WSM " + super.toString();
    }

}
