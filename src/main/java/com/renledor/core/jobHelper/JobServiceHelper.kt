/*
 * Bridges scheduled jobs to DownloadService. When a job's extras carry the download marker, its
 * manga, source and chapter values and the job id are copied into an intent that starts the
 * service. Jobs without the marker are ignored.
 */
package com.renledor.core.jobHelper

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.util.Log

import com.renledor.core.download.service.DownloadService

class JobServiceHelper : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val jobParam = params?.extras?.getString("download")

        if(jobParam == "download"){
            Log.d("mycall","start job with id ${params?.jobId}")

            val intent = Intent(applicationContext, DownloadService::class.java)

            val manga = params?.extras?.getString("manga")
            val source = params?.extras?.getString("source")
            val chapter = params?.extras?.getInt("chapter")
            val chapters = params?.extras?.getIntArray("chapters")

            intent.putExtra("chapter",chapter)
            intent.putExtra("chapters",chapters)
            intent.putExtra("jobId", params?.jobId)
            intent.putExtra("manga", manga)
            intent.putExtra("source", source)

            // From Android O onward, a start from the background has to go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }

        // Returning false tells JobScheduler the job is already finished; the download continues
        // in the service, outside the job.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d("mycall","stop job with id ${params?.jobId}")
        // Returning false asks the scheduler not to reschedule a job that was stopped.
        return false
    }


}
