/*
 * A Runnable whose run returns at once without doing anything.
 */
package com.zennolia.xsrmservice.audio;

class WorkerTask implements Runnable
{
    @Override
    public void run()
    {
    }
}
