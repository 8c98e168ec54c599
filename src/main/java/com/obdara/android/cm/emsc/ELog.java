/*
 * Routes log text to the java.util.logging logger named "cm" through a lazily created singleton; i
 * logs at INFO and f at FINE. The first call removes that logger's handlers and sets its level to
 * FINEST, so records reach only handlers of parent loggers.
 */
package com.obdara.android.cm.emsc;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELog {
    private static volatile ELog _theInstance = null;
    private Logger logger = null;

    private ELog() {
        // Logger.getLogger returns one shared instance per name, so removing its handlers here
        // also affects any other code logging to "cm".
        logger = Logger.getLogger("cm");
        Handler[] handlers = logger.getHandlers();
        for (Handler h : handlers) {
            logger.removeHandler(h);
            logger.setLevel(Level.FINEST);
        }
        logger.setLevel(Level.FINEST);
        logger.info("ELog constructor " + logger.getLevel().toString());
    }

    private static ELog getInstance() {
        // The volatile field lets this unlocked check see a fully built instance, and the second
        // check under the lock stops two threads from both constructing one.
        if(_theInstance == null) {
            synchronized(ELog.class) {
                if(_theInstance == null) {
                    _theInstance = new ELog();
                }
            }
        }
        return _theInstance;
    }
    
    private void info(String aInfo) {
        logger.info(aInfo);
    }

    static void i(String aInfo) {
        ELog myInstance = getInstance();
        myInstance.info(aInfo);
    }

    private void fine(String aFine) {
        logger.fine(aFine);
    }

    public static void f(String aFine) {
        ELog myInstance = getInstance();
        myInstance.fine(aFine);
    }   
}
