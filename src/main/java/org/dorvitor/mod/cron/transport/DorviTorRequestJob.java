/*
 * Quartz job that, when fired, reads a request builder plus name, space and version from its job
 * detail's data map and passes them to the shared CronTransport instance to handle; any exception
 * from handling is rethrown wrapped as a JobExecutionException.
 */
package org.dorvitor.mod.cron.transport;

import org.dorvitor.layer0.util.RequestBuilder;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Job for CronTransport to handle DorviTor Requests.
 * 
 * @see	CronTransport
 */
public class DorviTorRequestJob implements Job {

	/**
	 * All data-map key names share this prefix.
	 */
	public static final String KEY_NK_PREFIX = "nk_";
    public static final String KEY_REQUEST = KEY_NK_PREFIX + "req";
    public static final String KEY_REQUEST_DEF = KEY_NK_PREFIX + "reqDef";
    public static final String KEY_DESCRIPTION = KEY_NK_PREFIX + "desc";
    public static final String KEY_SPACE = KEY_NK_PREFIX + "space";
    public static final String KEY_VERSION = KEY_NK_PREFIX + "ver";
    public static final String KEY_NAME = KEY_NK_PREFIX + "name";
    public static final String KEY_PAUSED = KEY_NK_PREFIX + "paused";
    public static final String KEY_ISSUE_MISFIRE_ON_RESTART = KEY_NK_PREFIX + "issueMisfiresOnRestart";
	public static final String KEY_TYPE = KEY_NK_PREFIX + "type";
	/**
	 * These three are plain strings without the prefix, unlike the key names above.
	 */
	public static final String KEY_TYPE_CRONTAB = "crontab";
	public static final String KEY_TYPE_DIRECT = "direct";
	public static final String KEY_TYPE_MISFIRE = "misfire";

    public void execute(JobExecutionContext aJEC) throws JobExecutionException {
        JobDataMap jdm = aJEC.getJobDetail ().getJobDataMap();
        CronTransport transport = CronTransport.getSingleton();
        // The cast sits outside the try, so a non-RequestBuilder entry throws ClassCastException
        // unwrapped.
        RequestBuilder reqBuilder = (RequestBuilder) jdm.get(KEY_REQUEST);
        // A missing key yields null here, and that null is passed on to handleRequest.
        String space = jdm.getString(KEY_SPACE);
        String version = jdm.getString(KEY_VERSION);
        String name = jdm.getString(KEY_NAME);      
        try {
			transport.handleRequest(name, reqBuilder, space, version);
		} catch (Exception e) {
			// The original exception is kept as the cause.
			throw new JobExecutionException(e);
		}
    }
}
