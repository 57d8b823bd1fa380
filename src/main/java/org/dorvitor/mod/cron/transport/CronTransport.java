package org.dorvitor.mod.cron.transport;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.RequestBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The cron transport: a Quartz scheduler whose jobs, DorviTorRequestJob, issue requests in the
 * kernel's spaces.
 *
 * @see	DorviTorRequestJob
 */
public class CronTransport {
	/**
	 * This is set by start, and the last transport started wins. It is null until then, and
	 * DorviTorRequestJob reaches the transport only through it.
	 */
	private static volatile CronTransport sSingleton;
	private final Kernel mKernel;
	private final Scheduler mScheduler;

	public CronTransport(Kernel aKernel) throws SchedulerException {
		mKernel = aKernel;
		mScheduler = new StdSchedulerFactory().getScheduler();
	}

	/**
	 * The running transport.
	 */
	public static CronTransport getSingleton() {
		return sSingleton;
	}

	public void start() throws SchedulerException {
		// The singleton is published before the scheduler starts, so a job that fires at once
		// still finds its transport.
		sSingleton = this;
		mScheduler.start();
	}

	public void stop() throws SchedulerException {
		// shutdown(true) waits for running jobs to finish before returning.
		mScheduler.shutdown(true);
	}

	/**
	 * Schedules the named job that issues the request in the space of that URI and version at the
	 * times of a Quartz cron expression.
	 */
	public void schedule(String aName, RequestBuilder aRequest, String aSpace, String aVersion, String aCronExpression) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(DorviTorRequestJob.class).withIdentity(aName)
				.usingJobData(DorviTorRequestJob.KEY_NAME, aName)
				.usingJobData(DorviTorRequestJob.KEY_SPACE, aSpace)
				.usingJobData(DorviTorRequestJob.KEY_VERSION, aVersion).build();
		// The builder goes into the map directly, because usingJobData takes only strings, numbers
		// and booleans.
		job.getJobDataMap().put(DorviTorRequestJob.KEY_REQUEST, aRequest);
		// The job and its trigger share aName. A name already scheduled makes Quartz throw
		// ObjectAlreadyExistsException, and an invalid cron expression throws from cronSchedule.
		mScheduler.scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(aName)
				.withSchedule(CronScheduleBuilder.cronSchedule(aCronExpression)).build());
	}

	/**
	 * Builds the request in the space registered under that URI and version, and issues it.
	 */
	public void handleRequest(String aName, RequestBuilder aRequest, String aSpace, String aVersion) throws Exception {
		INKFRequestContext context = mKernel.createContext(aSpace, aVersion);
		INKFRequest request = aRequest.buildRequest(context);
		context.issueRequest(request);
		// The log line is written only after issueRequest returns, so a failed request is not
		// logged here.
		context.logRaw(3, "Cron job " + aName + " issued " + request.getIdentifier());
	}
}
