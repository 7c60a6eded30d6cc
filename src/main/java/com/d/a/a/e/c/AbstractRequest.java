package com.d.a.a.e.c;

import com.d.a.a.e.f;

import org.a.c.a.d;

public abstract class AbstractRequest<RESULT> extends f<RESULT> {

    private d listener;

    public AbstractRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    public void setListener(d listener) {
        this.listener = listener;
    }

    /**
     * Runs the superclass step first, then reports that these requests must be cancelled through
     * SpiceManager.cancelAllRequests().
     */
    @Override
    public void f() {
        super.f();
        a.a.a.a_2.c(AbstractRequest.class.getName(), "Cancel can't be invoked directly on " + AbstractRequest.class.getName() + " requests. You must call SpiceManager.cancelAllRequests().");
    }

}
