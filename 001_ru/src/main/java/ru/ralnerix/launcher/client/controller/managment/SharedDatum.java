/*
 * Typed handle whose value is read and written through MainController's companion, keyed by this
 * instance rather than a field.
 */
package ru.ralnerix.launcher.client.controller.managment;

import ru.ralnerix.launcher.client.controller.main.MainController;

public class SharedDatum<T> {

    public T getValue() {
        return MainController.Companion.getDatumValue(this);
    }

    public void setValue(T value) {
        MainController.Companion.setDatumValue(this, value);
    }
}
