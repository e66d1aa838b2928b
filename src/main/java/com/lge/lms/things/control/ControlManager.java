package com.lge.lms.things.control;

import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single instance; creates one ControlHandler per request, runs it on a fixed pool and routes its
 * result back to the requesting IControl.
 */
public class ControlManager
{
    public interface IControl
    {
        public void request( ControlHandler controlHandler );

        public void onResponse( String id , ThingsModel.ControlReason reason , Object resultData );
    }

    public static final String TAG = ControlManager.class.getSimpleName();

    /**
     * At most 40 handlers run at once; each may block for its whole timeout, so further requests
     * queue.
     */
    private static final int ACTION_HANDLER_POOL_SIZE = 40;

    private static ControlManager sInstance         = new ControlManager();
    private static int          sSequenceId        = 0;
    private static long         sequenceId         = 0;

    /**
     * Synchronized so concurrent callers never get the same id; ids count from 1, e.g.
     * "control_1".
     */
    public static synchronized String makeRequestId()
    {
        return "control_" + (++sSequenceId);
    }

    public static ControlManager getInstance()
    {
        return sInstance;
    }

    private ExecutorService                             mThreadPool             = null;
    private Hashtable<String , ControlHandler>          mControlTable           = new Hashtable<String , ControlHandler>();
    private Hashtable<String , IControl>                mControlResponseTable   = new Hashtable<String , IControl>();

    private ControlHandler.IControlHandler mIControlHandler         = new ControlHandler.IControlHandler() {

        @Override
        public void doControl( ControlHandler controlHandler )
        {
            if (CLog.sIsEnabled) CLog.d( TAG , "doControl controlHandler: " + controlHandler );

            IControl listener = null;


            // Both tables are guarded by the mControlTable monitor, not by their own Hashtable
            // locks, so they are changed together.
            synchronized ( mControlTable )
            {
                listener = mControlResponseTable.get( controlHandler.getId() );
            }

            if(listener != null)
                listener.request( controlHandler );
        }

        @Override
        public void onFinish( String id , ThingsModel.ControlReason reason , Object resultData )
        {
            if (CLog.sIsEnabled) CLog.d( TAG , "onFinish id: " + id + ", reason: " + reason + ", data: " + resultData );

            ControlHandler controlHandler = null;
            IControl listener = null;

            synchronized ( mControlTable )
            {
                // Removing both entries here keeps a finished id out of getControlHandler and
                // cancelControlHandlers.
                controlHandler = mControlTable.remove( id );
                listener = mControlResponseTable.remove( id );
            }

            // A missing entry means this id was already removed, so no second response is sent.
            if ( listener == null || controlHandler == null )
            {
                CLog.w( TAG , "onFinish not found listener" );
                return;
            }

            listener.onResponse( id , reason , resultData );
        }
    };

    private ControlManager()
    {

    }

    private void printControlHandlersStatus()
    {
        if (CLog.sIsEnabled == false) return;

        synchronized ( mControlTable )
        {
            if (CLog.sIsEnabled) CLog.d( TAG , "====== ControlHandler info ======" );
            if (CLog.sIsEnabled) CLog.d( TAG , "====== ControlHandler size: " + mControlTable.size() );

            Collection<ControlHandler> collection = mControlTable.values();

            for ( ControlHandler controlHandler : collection )
            {
                if (CLog.sIsEnabled) CLog.d( TAG , "====== ControlHandler id: " + controlHandler.getId() + " ,running: " + controlHandler.getRunningTime() );
            }
        }
    }

    /**
     * Cancels every handler created before the given epoch millisecond time; cancel runs after the
     * table lock is released.
     */
    public void cancelControlHandlers( long createdBefore )
    {
        ArrayList<ControlHandler> list = new ArrayList<ControlHandler>();

        synchronized ( mControlTable )
        {
            Collection<ControlHandler> collection = mControlTable.values();

            for ( ControlHandler controlHandler : collection )
            {
                if ( controlHandler.getCreatedTime() < createdBefore )
                {
                    list.add( controlHandler );
                }
            }
        }

        for ( ControlHandler controlHandler : list )
        {
            controlHandler.cancel();
        }
    }

    public ControlHandler getControlHandler( String id )
    {
        if ( id == null )
        {
            CLog.e( TAG , "getControlHandler invalid parameter" );
            return null;
        }

        // Reads without the table lock; Hashtable.get is itself synchronized.
        return mControlTable.get( id );
    }

    public ArrayList<ControlHandler> getControlHandlers()
    {
        ArrayList<ControlHandler> list = new ArrayList<ControlHandler>();

        synchronized ( mControlTable )
        {
            Collection<ControlHandler> collection = mControlTable.values();

            for ( ControlHandler controlHandler : collection )
            {
                list.add( controlHandler );
            }
        }

        return list;
    }

    /**
     * Must be called before requestControl; otherwise mThreadPool is null and requestControl
     * returns null after logging.
     */
    public void initialize( Context context )
    {
        if (CLog.sIsEnabled)CLog.d( TAG , "initialize" );

        mThreadPool = Executors.newFixedThreadPool( ACTION_HANDLER_POOL_SIZE );
    }

    public ControlHandler requestControl( IControl listener )
    {
        ControlHandler controlHandler = null;

        if ( listener == null )
        {
            CLog.e( TAG , "requestControl invalid parameter" );
            return controlHandler;
        }

        try
        {
            synchronized ( mControlTable )
            {
                String id = makeRequestId();
                if (CLog.sIsEnabled) CLog.d( TAG , "requestControl id: " + id + ", size: " + mControlTable.size()  );

                controlHandler = new ControlHandler( id , mIControlHandler );

                // Entries go in before execute so that doControl can always find the listener for
                // this id.
                mControlTable.put( id , controlHandler );
                mControlResponseTable.put( id , listener );

                // If the pool rejects the task (e.g. after terminate), the entries added above
                // remain in the tables and null is returned.
                mThreadPool.execute( controlHandler );
            }

            return controlHandler;
        }
        catch ( Exception ex )
        {
            CLog.exception( TAG , ex );
        }

        return null;
    }

    public void terminate()
    {
        if (CLog.sIsEnabled)CLog.d( TAG , "terminate" );

        if ( mThreadPool != null )
        {
            // shutdown lets queued and running handlers complete; it does not cancel them.
            mThreadPool.shutdown();
            mThreadPool = null;
        }
    }
}
