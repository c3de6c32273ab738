/*
 * Coordinates the summarizer modules listed in the SUMMARIZER_MODULES table. load creates each
 * module class by reflection, registers its error handler, loads it, and sizes a thread pool to
 * the module count. On each scheduled call, the manager checks whether earlier work, archiving or
 * deletion is still running and whether summarization is due. If it may run, it submits every
 * module to the pool, waits for them and passes failures to the shared error handler. stop and
 * unload walk the modules in order and halt at the first failure. setSyslogHandler must be called
 * before call.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.summarizedata.service.SyslogHandler;
import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;
import com.dalvivik.viewpoint.summarizedata.service.ViewpointManager;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SummarizerTaskManager extends ScheduledSummarizerTask {
	
	protected DataBaseConnectionPool pool = null;
	protected ViewpointManager vpManager = null;
	protected ExecutorService executorService = null;
	/**
	 * Filled by load in table order; unload sets it to null.
	 */
	protected List<NamedSummarizerTask> subTasks = null;
	/**
	 * The first call skips the scheduling checks and runs the modules once the summarizer timer is
	 * running.
	 */
	protected boolean firstRun = true;
		
	/**
	 * Shared singleton; the handlers load registers in it are keyed by module ID.
	 */
	protected DefaultErrorHandler errorHandler = null;
	
	protected SyslogHandler syslogHandler = null;
	
	public SummarizerTaskManager(DataBaseConnectionPool pool, ViewpointManager vpmanager){
		this.pool = pool;
		this.vpManager = vpmanager;
		errorHandler = DefaultErrorHandler.getInstance();
	}
	
	
	@Override
	public SummarizerTaskResult load(){
		Connection conn = pool.requestConnection();
		SummarizerTaskResult loadResult = new SummarizerTaskResult();
		Statement stmt = null;
		ResultSet rs = null;
		subTasks = new ArrayList<NamedSummarizerTask>();
		VpSummarizerSettings summarizerSettings = VpSummarizerSettings.getReference(pool);
		
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT MODULE_ID, MODULE_NAME, CLASS_NAME, ERROR_HANDLER FROM "+DataBaseConnectionPool.getTablePrefix()+"SUMMARIZER_MODULES");
			while(rs.next()){
				// The CLASS_NAME class needs a public no-argument constructor. A class that is not
				// a NamedSummarizerTask is instantiated and then ignored.
				Object module = Class.forName(rs.getString(3)).getConstructor().newInstance();
				
				if(module instanceof NamedSummarizerTask){
					NamedSummarizerTask task = (NamedSummarizerTask)module;
					int moduleID = rs.getInt(1);
					task.setModuleID(moduleID);
					task.setModuleName(rs.getString(2));
					task.setViewpointManager(this.vpManager);
					subTasks.add(task);
					
					//Register any ErrorHandlers that exist in the ModulesTable for the particular task
					String errorHandlerName = rs.getString(4);
					if (errorHandlerName != null && errorHandlerName.length() > 0){
						// The handler class must extend SummarizerErrorHandler, and it receives
						// the module's ID before registration.
						Object handler = Class.forName(errorHandlerName).getConstructor().newInstance();
						((SummarizerErrorHandler)handler).setModuleID(moduleID);
						errorHandler.registerErrorHandler((SummarizerErrorHandler)handler, task.getModuleID());
					}
					
					SummarizerTaskResult result = task.load();
					
					//If one subTask load fails, don't continue any loads and pass the result up the chain.
					if (result.getErrorCode() != 0){
						// An early return still runs the finally block but skips the schedule and
						// thread-pool setup after it.
						loadResult = result;
						return loadResult;
					} 
					// Settings go only to modules whose load succeeded.
					task.setSummarizerSettings(summarizerSettings);
				}
			}
		}
		catch (ClassNotFoundException e){
			// Any of these exceptions ends the loop. Modules loaded so far stay in subTasks, and
			// the setup below still runs.
			loadResult.setException(e);
		}
		catch (IllegalArgumentException e) {
			loadResult.setException(e);
		}
		catch (SecurityException e) {
			loadResult.setException(e);
		}
		catch (InstantiationException e) {
			loadResult.setException(e);
		}
		catch (IllegalAccessException e) {
			loadResult.setException(e);
		}
		catch (InvocationTargetException e) {
			loadResult.setException(e);
		}
		catch (NoSuchMethodException e) {
			loadResult.setException(e);
		}
		catch(SQLException e){
			loadResult.setException(e);
		}
		finally{
			// The result set, statement and connection are released on every path, including the
			// early return.
			DataBaseConnectionPool.freeResultSet(rs);
			if(stmt != null){
				try{
					stmt.close();
				}
				catch(SQLException e){ }
			}
			pool.freeConnection(conn);
		}
		// Sets the inherited schedule to one minute.
		timeInterval = 1;
		intervalUnit = TimeUnit.MINUTES;
		// One thread per subtask, so all of them can run at once; at least one, since
		// newFixedThreadPool refuses zero when no module was loaded.
		executorService = Executors.newFixedThreadPool(Math.max(1, subTasks.size()));
		return loadResult;
		
		
	}

	@Override
	public SummarizerTaskResult stop() {
		SummarizerTaskResult stopResult = new SummarizerTaskResult();
		if (subTasks != null){
			if (subTasks.size() > 0){
				// Modules stop in order; after the first failure the rest are not stopped, and
				// that failure is handled and returned.
				for (Iterator<NamedSummarizerTask> i = subTasks.iterator(); i.hasNext(); ){
					SummarizerTaskResult taskResult = i.next().stop();
					if ( taskResult.getErrorCode() != 0 ){
						stopResult = taskResult;
						errorHandler.handleError(stopResult);
						break;
					}
				}
			}
		}
		return stopResult;
	}

	@Override
	public SummarizerTaskResult unload() {
		SummarizerTaskResult result =  new SummarizerTaskResult();
		if(subTasks != null){
			for (int i = 0; i < subTasks.size(); i++){
				SummarizerTaskResult taskResult = subTasks.get(i).unload();
				if (taskResult.getErrorCode() != 0){
					result = taskResult;
					errorHandler.handleError(result);
					break;
				}
			}
		}
		// Cleared even when a module failed to unload, so the next load starts a fresh list.
		subTasks = null;
		return result;
	}

	@Override
	public SummarizerTaskResult call() throws Exception {
		SummarizerTaskResult result = null;
		boolean executeSubtasks = false;
		if (firstRun){
			// Polls every five seconds; an interrupt only cuts one sleep short.
			while(!this.syslogHandler.getSummarizerTimer().isRunning()){
				 try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
				}
			}
			executeSubtasks = true;
			firstRun = false;
		}
		else{
			// Each refusal returns code 1 before lastScheduleTime is updated, so later checks
			// still compare against the last schedule that passed them.
			if (isStillRunningLastSchedule()){
				return new SummarizerTaskResult(1,
						"Summarizer Task manager is still running previous call", null);
			}
			//check if data management code is running.
			else if(ReportDataManagementUtil.isReportDataMgmtTaskInProgress()){
				return new SummarizerTaskResult(1,
						"Report data archiving is running", null);
			}
			else if(this.syslogHandler.isDataDeletionRunning()){
				return new SummarizerTaskResult(1,
				"Data deletion is running", null);
			}
			//Don't execute child tasks if the summarizer timer is running and started before the last scheduled run.
			else if (this.syslogHandler.getSummarizerTimer().isRunning() && 
					 (this.syslogHandler.getStartTime() < lastScheduleTime.getTimeInMillis())){
				// A timer that started before the last scheduled call means an earlier run has not
				// finished.
				return new SummarizerTaskResult(1,
						"Previous summarizer run is still not complete", null);
			}
			else if(isTimeToSummarize()){	
				executeSubtasks = true;
			}
		}
		
		// Updated only after isTimeToSummarize has used the previous value, so each check covers
		// the span since the last schedule.
		lastScheduleTime = (Calendar)Calendar.getInstance().clone();
		
		if (executeSubtasks){
			result = this.executeChildTasks();
			// Stored in the inherited lastKnownResult only when modules actually ran.
			lastKnownResult = result;
			if (result.getErrorCode() != 0){
				errorHandler.handleError(result);
			}
		}
		else {
			result = new SummarizerTaskResult();
		}
		return result;
	}
	
	//Returns true if a summarize-now action was requested after the last schedule, or if summarized_until
	//in ThisSummarizer, moved back 50 seconds, lies between the last schedule and the current time.
	protected boolean isTimeToSummarize(){
		final int summarizeAt = -50;  //second
		
		SGMSUtil util = new SGMSUtil(pool);
		long actionSummarizeNow = -1;
		// Holds a time compared in milliseconds with the last schedule; a non-numeric value throws
		// NumberFormatException.
		String actionSummarizeNow_strval = util.getCosmoParam("actionSummarizeNow", "");
		if (actionSummarizeNow_strval != null && actionSummarizeNow_strval.length() > 0 ){
			actionSummarizeNow = Long.parseLong(actionSummarizeNow_strval);
		}
		
		// A request made after the last schedule triggers one run, since the next schedule time is
		// later than the request.
		if (actionSummarizeNow > lastScheduleTime.getTimeInMillis()){
			return true;
		}
		
		//Set up current date and time as a Calendar object
		Calendar currTime = Calendar.getInstance();
		
		//Load current properties of the summarizer table.
		vpManager.loadSummarizerInfo();
		
		//summarized_until column of ThisSummarizer
		String summarizeUntil = ThisSummarizer.getInstance().getColumnValue(ThisSummarizer.NEXTSUMMARYUTC);
		
		//Defaults to the current time when summarized_until is not set
		Calendar lastRunCal_summarizeUntil = (Calendar)Calendar.getInstance().clone();
		if (summarizeUntil != null && summarizeUntil.length() > 0){
			//summarized_until is stored in UTC as MM/dd/yyyy HH:mm:ss
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
			lastRunCal_summarizeUntil.setTime(formatter.parse(summarizeUntil, new ParsePosition(0)));
			lastRunCal_summarizeUntil.add(Calendar.SECOND, summarizeAt);
		}
		
		//check if last summarizer run time is after lastScheduleTime
      	//and before the currTime
		if (lastRunCal_summarizeUntil.after(lastScheduleTime) && lastRunCal_summarizeUntil.before(currTime)){		
			// With the last schedule at 10:00:00, a summarized_until of 10:01:00 becomes 10:00:10.
			// That is after the last schedule, so this returns true once the current time passes
			// 10:00:10. A summarized_until of 10:00:40 becomes 09:59:50 and gives false.
			return true;
		}
		
		// When summarized_until is unset, the default is taken after currTime and is never before
		// it, so the result is false.
		return false;
	}
	
	@Override
	public boolean isComplete(){
		boolean complete = true;
		
		// No modules counts as complete.
		if (subTasks == null || subTasks.size() == 0){
			complete = true;
		} 
		else {
			for (NamedSummarizerTask task: subTasks){
				if (!task.isComplete()){
					complete = false;
					break;
				}
			}
		}
		return complete;
	}
	
	protected SummarizerTaskResult executeChildTasks(){
		SummarizerTaskResult result = null;
		// Inherited flag, true while the modules are submitted and awaited, and cleared once the
		// wait ends.
		stillRunningLastSchedule = true;
		ArrayList<Future<SummarizerTaskResult>>futureResults = new ArrayList<Future<SummarizerTaskResult>>();
		if(subTasks != null){
			for (NamedSummarizerTask task : subTasks){
				// Each module can run on its own thread, because load sized the pool to the module
				// count.
				futureResults.add(executorService.submit(task));
			}
		}
		blockUntilComplete(futureResults);
		stillRunningLastSchedule = false;
		
		// Every failing module goes to the error handler. The returned result is the last failure
		// in submission order, or an empty result when none failed.
		for(Future<SummarizerTaskResult> future: futureResults){
			try{
				if ( future.get().getErrorCode() != 0 ){
					result = future.get();
					errorHandler.handleError(result);
				}
			}catch (InterruptedException ie){
				//Cancelled tasks are skipped
			}
			catch (ExecutionException ee){
				// A subtask that threw fails the run and goes to the error handler.
				result = new SummarizerTaskResult(1, "Summarizer subtask failed: " + ee.getMessage(), null);
				result.setException(ee);
				errorHandler.handleError(result);
			}
			catch (CancellationException ce){
			}
		}
		return result == null ? new SummarizerTaskResult() : result;
	}


	public SyslogHandler getSyslogHandler() {
		return syslogHandler;
	}


	public void setSyslogHandler(SyslogHandler syslogHandler) {
		this.syslogHandler = syslogHandler;
	}
}
