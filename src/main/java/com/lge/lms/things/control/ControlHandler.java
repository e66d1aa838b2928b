package com.lge.lms.things.control;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;

import java.util.Hashtable;

/**
 * 쓰레드 기반 
 * */
public class ControlHandler implements Runnable
{
    public String mTAG = ControlHandler.class.getSimpleName();

    public interface IControlHandler
    {
        public void doControl( ControlHandler controlHandler );

        public void onFinish( String id , ThingsModel.ControlReason reason , Object resultData );
    }

    private static final long TIME_OUT          = 3 * 60 * 1000l; // 180000ms
    private static final String DEFAULT_PREPARE_TAG = "default";

    private String              mId             = null;
    private IControlHandler mLIstener   = null;

    private Thread              mThread         = null;

    private long                mCreatedTime    = -1l;

    private long                mStartTime      = -1l;
    private long                mTimeout        = -1l;
    private boolean             mIsCanceled     = false;
    private boolean             mIsFinished     = false;
    private ThingsModel.ControlReason   mReason         = ThingsModel.ControlReason.SUCCESS;

    private Hashtable<String, Object> mDatas      = new Hashtable<String, Object>();

    private Object              mResultData      = null;

    private String              mCurrentPrepareTag = null;

    ControlHandler( String id , IControlHandler listener )
    {
        mTAG += "_" + id;

        mCreatedTime = System.currentTimeMillis();
        mId = id;
        mLIstener = listener;
    }

    private void doWait() throws InterruptedException
    {
        // With no timeout set (mTimeout stays -1), no wait happens and run goes straight to
        // finish.
        if ( mIsCanceled == false && mIsFinished == false && mTimeout > 0 )
        {
            if ( CLog.sIsEnabled )
                CLog.d( mTAG , "ControlHandler wait:  " + mTimeout );

            // Locks the running thread object itself; cancel, finish and notifyPrepare notify on
            // the same monitor, so all waits here and in waitPrepare share one wake-up channel.
            synchronized ( mThread )
            {
                // A notify sent before this wait starts is lost, so a finish during doControl
                // relies on the mIsFinished check above rather than on this wait.
                mThread.wait( mTimeout );
            }
        }
    }

    public void cancel()
    {
        // Once finished, cancel changes neither the reason nor the flag, so a late cancel cannot
        // turn a reported success into CANCELED.
        if ( mIsFinished == true )
        {
            CLog.w( mTAG , "cancel finished skip" );
            return;
        }

        synchronized ( this )
        {
            if ( CLog.sIsEnabled )
                CLog.d( mTAG , "cancel" );

            mReason = ThingsModel.ControlReason.CANCELED;
            mIsCanceled = true;
        }

        // mThread is assigned only in run; before the handler has started on a pool thread there
        // is no waiter to wake, and run sees mIsCanceled when it starts.
        if ( mThread != null )
        {
            synchronized ( mThread )
            {
                try
                {
                    mThread.notifyAll();
                }
                catch ( Exception ex )
                {
                    CLog.h( mTAG , ex );
                }
            }
        }
    }

    public void finish( ThingsModel.ControlReason reason )
    {
        if ( mIsFinished == true )
        {
            return;
        }

        synchronized ( this )
        {
            // Checked again under the lock so that two racing finish calls report onFinish only
            // once.
            if ( mIsFinished == false )
            {
                mIsFinished = true;

                if ( CLog.sIsEnabled )
                    CLog.d( mTAG , "finish reason: " + reason );

                // The listener is called while this handler is locked, so onFinish must not wait
                // on another thread that needs this handler's lock.
                mLIstener.onFinish( mId , reason , mResultData );
            }
        }

        synchronized ( mThread )
        {
            try
            {
                mThread.notifyAll();
            }
            catch ( Exception ex )
            {
                CLog.h( mTAG , ex );
            }
        }
    }

    public long getCreatedTime()
    {
        return mCreatedTime;
    }

    public Object getData( String id )
    {
        return mDatas.get( id );
    }

    public String getId()
    {
        return mId;
    }

    public Object getResultData()
    {
        return mResultData;
    }

    /**
     * Returns -1 until run starts; afterwards milliseconds since start, still growing after
     * finish.
     */
    public long getRunningTime()
    {
        if ( mStartTime < 0 )
        {
            return -1l;
        }

        return System.currentTimeMillis() - mStartTime;
    }

    public boolean isCanceled()
    {
        return mIsCanceled;
    }

    public boolean isFinished()
    {
        return mIsFinished;
    }

    public boolean isRunning()
    {
        return mStartTime > 0 ? true : false;
    }

    public void notifyPrepare( String tag )
    {
        if ( mIsFinished == true )
        {
            CLog.w( mTAG , "[" + tag + "]" + " notifyPrepare finished skip" );
            return;
        }

        if ( ( tag == null ) || tag.isEmpty() )
        {
            CLog.w( mTAG , "[" + tag + "]" + " notifyPrepare set default tag" );

            tag = DEFAULT_PREPARE_TAG;
        }

        synchronized ( mThread )
        {
            // A matching tag is the normal case; a mismatch is only logged and still releases
            // whatever prepare wait is in progress.
            if ( tag.equals( mCurrentPrepareTag ) == true )
            {
                if ( CLog.sIsEnabled )
                    CLog.d( mTAG , "[" + tag + "]" + " notifyPrepare tag: " + mCurrentPrepareTag );
            }
            else
            {
                CLog.w( mTAG , "[" + tag + "]" + " notifyPrepare warning current: " + tag + ", wait: " + mCurrentPrepareTag );
            }

            // Clearing the tag is what tells waitPrepare it was released by a notify and not by
            // its timeout.
            mCurrentPrepareTag = null;

            try
            {
                mThread.notifyAll();
            }
            catch ( Exception ex )
            {
                CLog.h( mTAG , ex );
            }
        }
    }

    @Override
    public void run()
    {
        mThread = Thread.currentThread();
        // Names the pool thread after this handler, e.g. "ControlHandler_control_7"; the name
        // stays on the pool thread after this run ends.
        mThread.setName( mTAG );

        if ( CLog.sIsEnabled )
            CLog.d( mTAG , "ControlHandler start id: " + mId );

        mStartTime = System.currentTimeMillis();

        try
        {
            if ( mIsCanceled == true )
                return;

            mLIstener.doControl( this );

            if ( mIsCanceled == true )
                return;

            doWait();

            if ( mIsCanceled == false && mIsFinished == false )
            {
                CLog.e( mTAG , "ControlHandler timeout id: " + mId + ", delay: " + ( System.currentTimeMillis() - mStartTime ) );

                // With no timeout set, a doControl that returns without finish keeps SUCCESS.
                if ( mTimeout > 0 )
                    mReason = ThingsModel.ControlReason.TIME_OUT;
            }
        }
        catch ( Exception ex )
        {
            CLog.exception( mTAG , ex );

            mReason = ThingsModel.ControlReason.UNKNOWN;
        }
        finally
        {
            // Reports the stored reason: SUCCESS unless cancel set CANCELED, a timeout set
            // TIME_OUT or an exception set UNKNOWN; a finish already called keeps its own reason.
            finish( mReason );
        }

        if ( CLog.sIsEnabled )
            CLog.d( mTAG , "ControlHandler end id: " + mId + ", delay: " + ( System.currentTimeMillis() - mStartTime ) );
    }

    public void setData( String id , Object data )
    {
        // Hashtable rejects null keys and values, so nulls are dropped here with a log instead of
        // throwing.
        if ( id == null || data == null )
        {
            CLog.e( mTAG , "setData null parameter" );
            return;
        }

        mDatas.put( id , data );
    }

    public void setResultData( Object data )
    {
        mResultData = data;
    }

    public void setTimeout( long timeout )
    {
        if ( CLog.sIsEnabled )
            CLog.d( mTAG , "setTimeout timeout: " + timeout );

        mTimeout = timeout;
    }

    @Override
    public String toString()
    {
        return mTAG + "_" + hashCode();
    }

    /**
     * Only valid on the handler's own thread, normally from inside doControl; blocks until
     * notifyPrepare or timeout.
     */
    public void waitPrepare( long timeout , String tag )
    {
        if ( mIsFinished == true )
        {
            CLog.w( mTAG , "[" + tag + "]" + " waitPrepare finished skip" );
            return;
        }

        if ( mThread.equals( Thread.currentThread() ) == false )
        {
            CLog.e( mTAG , "[" + tag + "]" + " waitPrepare invalid thread: " + mThread + "/" + Thread.currentThread() );
            return;
        }

        if ( ( tag == null ) || tag.isEmpty() )
        {
            CLog.w( mTAG , "[" + tag + "]" + " waitPrepare set default tag" );

            tag = DEFAULT_PREPARE_TAG;
        }

        // A zero or negative timeout is refused because Object.wait(0) would block with no limit.
        if ( timeout > 0 )
        {
            synchronized ( mThread )
            {
                if ( CLog.sIsEnabled )
                    CLog.d( mTAG , "[" + tag + "]" + " waitPrepare timeout: " + timeout );

                long startTime = System.currentTimeMillis();

                // Set inside the monitor so notifyPrepare cannot clear it between this assignment
                // and the wait.
                mCurrentPrepareTag = tag;

                try
                {
                    mThread.wait( timeout );
                }
                catch ( InterruptedException e )
                {
                    CLog.exception( mTAG , e );
                }

                // Still set means no notifyPrepare arrived: the wait timed out or woke spuriously.
                if ( mCurrentPrepareTag != null )
                {
                    CLog.w( mTAG , "[" + tag + "]" + " waitPrepare warning finished delay: " + ( System.currentTimeMillis() - startTime ) );

                    mCurrentPrepareTag = null;
                }
                else
                {
                    if ( CLog.sIsEnabled )
                        CLog.d( mTAG , "[" + tag + "]" + " waitPrepare finished delay: " + ( System.currentTimeMillis() - startTime ) );
                }
            }
        }
        else
        {
            CLog.e( mTAG , "[" + tag + "]" + " waitPrepare invalid timeout: " + timeout );
        }
    }
}
