/*
 * Turns a download broadcast into a one-off JobScheduler job. The manga, source and chapter extras
 * are copied into a PersistableBundle and tagged with the "download" marker that JobServiceHelper
 * checks. The job is then scheduled against that service with an id drawn from a process-wide
 * counter.
 */
package com.renledor.core.download.receiver

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log

import com.renledor.core.jobHelper.JobServiceHelper

class DownloadReceiver : BroadcastReceiver() {

    /**
     * Shared by every receiver instance and increased once per broadcast; it lives only in memory,
     * so it starts again at 2 in a new process.
     */
    companion object {
        @JvmField
        var jobCounter = 2
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manga = intent.getStringExtra("manga")
        val source = intent.getStringExtra("source")
        val chapter  = intent.getIntExtra("chapter", -1)
        val chapters = intent.getIntArrayExtra("chapters")

        // Example: the first broadcast takes 2 and leaves 3, giving job id 32770; once objectId
        // reaches 32768, the require below throws.
        val objectId = jobCounter
        jobCounter++

        require(objectId in 1..32767) { "objectId $objectId must be between 0 and 32768" }

        val componentName = ComponentName(context,
            JobServiceHelper::class.java)

        // Job ids are offset so they stay above 32768
        val builder = JobInfo.Builder(32768 + objectId, componentName)

        val extras = PersistableBundle()

        extras.putInt("chapter", chapter)
        extras.putString("manga", manga)
        extras.putString("source", source)
        extras.putString("download", "download")
        extras.putIntArray("chapters", chapters)


        // A zero deadline lets the job run as soon as possible.
        builder.setOverrideDeadline(0)
        builder.setExtras(extras)

        val scheduler =
            context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val resultCode = scheduler.schedule(builder.build())
        if (JobScheduler.RESULT_SUCCESS != resultCode) {
            Log.d("mycall", "could not schedule program updates for channel $jobCounter")
        }else{
            Log.d("mycall", "success for channel $jobCounter")
        }

    }
}
