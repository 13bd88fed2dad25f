/*
 * Observable kiosk flag; every setActive call notifies observers, even when the value is
 * unchanged.
 */
package app.kiosk;

import java.util.Observable;

public class KioskState extends Observable {
    public boolean active = false;

    public void setActive(boolean active) {
        this.active = active;
        setChanged();
        notifyObservers();
    }
}
