/*
 * An empty manager whose constructor takes the container and keeps nothing from it.
 */
package com.valsanor.bolt.manager;

import com.valsanor.common.ioccontainer.IocContainer;

/**
 * Created by the handlers; no job here calls it yet.
 */
public class ScanManager {
    public ScanManager(IocContainer ioc) {
    }
}
