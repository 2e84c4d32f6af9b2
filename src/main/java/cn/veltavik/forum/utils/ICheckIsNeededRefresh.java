/*
 * Declares one no-argument callback, checkRefresh, for implementers to run on demand.
 */
package cn.veltavik.forum.utils;

public interface ICheckIsNeededRefresh {

    public void checkRefresh();

}
