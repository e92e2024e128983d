/*
 * Turns on Android StrictMode thread checks through reflection, for the calling thread, with each
 * of disk reads, disk writes and network either detected or permitted. Every class and method is
 * looked up by name, the builder's calls are made in order, and the built policy is installed. Any
 * lookup or invocation failure is caught and logged, so the app carries on without StrictMode.
 */
package com.dalmetec.android;

import android.app.Application;

import java.lang.reflect.Method;

public class OnBaseApplication extends Application
{
	@Override
	public void onCreate() 
	{
	    super.onCreate();
	}
    
    /**
     * Enables strict mode for the application.
     */
    protected final void enableStrictMode(boolean detectDiskReads, boolean detectDiskWrites, boolean detectNetwork)
    {
        try {
            // The classes and methods are found by their binary names at run time, so a device
            // without them throws here and lands in the catch below instead of failing to load
            // this class.
            Class<?> strictMode = Class.forName("android.os.StrictMode");
            if (strictMode != null)
            {
                Class<?> threadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy");
                Class<?> threadPolicyBuilder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder");
                
                Method detectDiskWritesMethod = threadPolicyBuilder.getMethod("detectDiskWrites");
                Method detectDiskReadsMethod = threadPolicyBuilder.getMethod("detectDiskReads");
                Method detectNetworkMethod = threadPolicyBuilder.getMethod("detectNetwork");
                Method permitDiskWritesMethod = threadPolicyBuilder.getMethod("permitDiskWrites");
                Method permitDiskReadsMethod = threadPolicyBuilder.getMethod("permitDiskReads");
                Method permitNetworkMethod = threadPolicyBuilder.getMethod("permitNetwork");
                Method penaltyLogMethod = threadPolicyBuilder.getMethod("penaltyLog");
                Method threadPolicyBuilderBuild = threadPolicyBuilder.getMethod("build");
                Method setThreadPolicyMethod =  strictMode.getMethod("setThreadPolicy", threadPolicy);

                // The builder is made through its public no-argument constructor; every later
                // detect, permit and build call is made on this one object.
                Object policyBuilder = threadPolicyBuilder.newInstance();
                // Each flag picks either a detect or a permit call, so the policy always states
                // all three areas. For example, true, false, true detects disk reads and network
                // and permits disk writes.
                if (detectDiskReads)
                    detectDiskReadsMethod.invoke(policyBuilder);
                else
                	permitDiskReadsMethod.invoke(policyBuilder);
                
                if (detectDiskWrites)
                    detectDiskWritesMethod.invoke(policyBuilder);
                else
                    permitDiskWritesMethod.invoke(policyBuilder);
                
                if (detectNetwork)
                    detectNetworkMethod.invoke(policyBuilder);
                else
                    permitNetworkMethod.invoke(policyBuilder);

                // Violations are only logged, never made fatal, so a detected read or write does
                // not stop the app.
                penaltyLogMethod.invoke(policyBuilder);

                Object threadPolicyConstructed = threadPolicyBuilderBuild.invoke(policyBuilder);
                // setThreadPolicy is static, so it is invoked with a null target; the policy
                // applies to the thread running this method.
                setThreadPolicyMethod.invoke(null, threadPolicyConstructed);
                Utility.writeVerbose("StrictMode enabled.");
            }
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown inside an invoked method, is
            // logged and swallowed.
            Utility.writeError(e);
        }
    }
}
