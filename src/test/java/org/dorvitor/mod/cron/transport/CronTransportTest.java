/*
 * Checks that the cron transport issues scheduled requests into a kernel space, and that a job
 * aimed at an unknown space fails through Quartz. One latch opens in a handler for
 * active:test/tick and the other in a job listener. Both jobs fire every second, and each latch
 * waits up to five seconds.
 */
package org.dorvitor.mod.cron.transport;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dorvitor.container.Kernel;
import org.dorvitor.example.Start;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.urii.impl.Space;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

public class CronTransportTest {
	@Test
	public void scheduledJobIssuesItsRequest() throws Exception {
		Kernel kernel = Start.createKernel();
		CountDownLatch reached = new CountDownLatch(1);
		((Space) kernel.getSpace(Start.APP_SPACE, Start.VERSION)).register("active:test/tick", c -> {
			if ("Hello from DorviTor".equals(c.source("arg:operand", String.class))) {
				reached.countDown();
			}
		});
		CronTransport cron = Start.startCronTransport(kernel);
		CountDownLatch failed = new CountDownLatch(1);
		// The listener is added before any job is scheduled, so it cannot miss the first run. It
		// sees the jobs only if the transport uses this same default scheduler.
		new StdSchedulerFactory().getScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "test";
			}

			public void jobWasExecuted(JobExecutionContext aContext, JobExecutionException aException) {
				if (aContext.getJobDetail().getKey().getName().equals("nowhere") && aException != null
						&& aException.getCause() instanceof NKFException) {
					failed.countDown();
				}
			}
		});
		try {
			cron.schedule("tick", new RequestBuilder("active:test/tick").addArgument("operand", "res:/greeting"), Start.APP_SPACE, Start.VERSION, "* * * * * ?");
			// This space was never registered in the kernel, so each run of this job should end in
			// an exception caused by NKFException, which opens the second latch.
			cron.schedule("nowhere", new RequestBuilder("active:test/tick"), "urn:no:such:space", Start.VERSION, "* * * * * ?");
			assertTrue(reached.await(5, TimeUnit.SECONDS));
			assertTrue(failed.await(5, TimeUnit.SECONDS));
		} finally {
			cron.stop();
		}
	}
}
