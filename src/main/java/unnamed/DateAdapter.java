/*
 * Abstract adapter that turns one Date into another and records a class; a shared factory for
 * Date.class is built once at class load.
 */
package unnamed;

import java.util.Date;

public abstract class DateAdapter {

    public static final DateAdapterFactory DATE_ADAPTER_FACTORY;

    public final Class adapterClass;

    public DateAdapter(Class paramClass) {
        this.adapterClass = paramClass;
    }

    public abstract Date adapt(Date newDate);

    static {
        DATE_ADAPTER_FACTORY = new DateAdapterFactory(Date.class);
    }
}
