/*
 * Shows the user's current status above a list of selectable status lines, and sends a chosen
 * status as byte command 12. onPrepareReceivers binds both rows, seeds default lines when none
 * exist, appends the lines saved under "StatusLines", then calls refreshStatus. statusViews maps
 * each line to its row and is the state that addStatusLine, the row buttons and refreshStatus
 * update and save. Broadcasts and deliver calls redraw the current status and highlight its row.
 */
package com.lorvalix.view.updater.single.status;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.token.Token;
import app.util.Utils;
import app.ui.AndroidUtils;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ThrottledClickListener;
import app.chat.forward.SingleUpdate;
import updater.singlestatus.StatusClickListener;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdaterSingleStatus extends ActionBarActivityBase implements SingleUpdate.SingleUpdateListener
{
   /**
    * Id of the single user this screen serves; set in onPrepareReceivers and compared with each
    * broadcast's ContactId.
    */
   public Token contactId;

   public LinearLayout statusListContainer;
   public View headerDivider;
   public EmojiTextView currentStatusText;

   /**
    * Maps each trimmed status line to its inflated row; insertion order is both the on-screen
    * order and the order saved as "StatusLines", and the keys keep lines unique.
    */
   public AbstractMap<String, View> statusViews = new LinkedHashMap<>();


   @Override
   public void onBroadcast( Intent intent )
   {
      Token contactId = ActivityLauncher.pollIdFromString( intent.getStringExtra( "ContactId" ) );

      // Broadcasts whose decoded ContactId does not equal this screen's contactId are ignored
      // before any UI work.
      if ( !Token.equalsNullSafe( contactId, this.contactId ) )
         return;

      dismissProgressDialog();
      String action = intent.getAction();

      switch ( action )
      {
         case "RefreshSingle":
            refreshStatus();
            return;
      }
   }


   @Override
   public void registerActions( IntentFilter filter )
   {
      // The layout set here holds the statusCurrent and statusNew views that onPrepareReceivers
      // looks up, and the added action lets "RefreshSingle" broadcasts reach onBroadcast.
      registerPageHandler( new SingleUpdate() );
      filter.addAction( "RefreshSingle" );
      setContentView( R.layout.updater_single_status );
   }



   @Override
   public void handleActivityResult( int requestCode, Intent data )
   {
      super.handleActivityResult( requestCode, data );

      switch ( requestCode )
      {
         // result of the status text entry
         case 1008:
            String text = AndroidUtils.getTrimmedExtra( data, "Text" );
            saveStatus( text );
            return;
      }
   }


   @Override
   public void onPrepareReceivers()
   {
      getToolbar().reset();
      getToolbar().setTitle( getString( R.string.app_name ) );
      contactId = ActivityLauncher.getSingleUserId();

      View currentStatus = findViewById( R.id.statusCurrent );
      currentStatusText = (EmojiTextView) currentStatus.findViewById( R.id.bottomLine ).findViewById( R.id.leftText );
      // The current-status row shows the cached status, with the enter-status hint while that text
      // is empty, and its first button gets a StatusClickListener.
      bindStatusRow( currentStatus, getResources().getString( R.string.str_status ), ActivityLauncher.getFavoriteCache().getStatus(), getResources().getString( R.string.str_enter_status ) );

      currentStatus.findViewById( R.id.firstBtn )
         .setOnClickListener( new StatusClickListener( this ) );

      View newStatus = findViewById( R.id.statusNew );
      statusListContainer = (LinearLayout) newStatus.findViewById( R.id.bottomLineWrapper );
      headerDivider = newStatus.findViewById( R.id.headerDivider );

      // Null text and hint hide this header's bottom line and its divider; addStatusLine makes the
      // divider visible again once a line is added.
      bindStatusRow( newStatus, getResources().getString( R.string.str_select_new_status ), null, null );

      // Defaults are seeded only while the map is empty, so they are not re-added when rows
      // already exist.
      if ( statusViews.isEmpty() )
      {
         addStatusLine( getResources().getString( R.string.str_whats_up ) );
         addStatusLine( getResources().getString( R.string.str_say_hello ) );
         addStatusLine( getResources().getString( R.string.str_in_a_meeting ) );
         addStatusLine( getResources().getString( R.string.str_busy ) );
         addStatusLine( getResources().getString( R.string.str_available ) );
         addStatusLine( getResources().getString( R.string.str_lets_syncapp_emoji ) );
      }

      List<String> savedStatus = getStringList( "StatusLines" );

      if ( savedStatus != null )
         for ( String s : savedStatus )
            addStatusLine( s );

      refreshStatus();
   }


   @Override
   public void createToolbar( int toolbarId )
   {
      super.createToolbar( toolbarId );

      getToolbar().applyStyle( ActionToolbar.ToolbarStyle.SECONDARY );
   }


   @Override
   public void onCloseAction()
   {
      finish();
   }

   @Override
   public void deliver( Intent intent )
   {
      // The screen is redrawn on every delivery, but the toast appears only when the progress id
      // matches the command byte that saveStatus enqueues.
      refreshStatus();

      String rpcProgressId = intent.getStringExtra( "RpcProgressId" );

      // 12 is the command code used for status updates
      if ( String.valueOf( 12 ).equals( rpcProgressId ) )
      {
         String statusName = SyncService.INSTANCE.context.getString( R.string.str_status );
         String msg = SyncService.INSTANCE.context.getString( R.string.arg_updated, statusName );
         AndroidUtils.makeCenteredToast( msg );
      }
   }


   /**
    * Adds one selectable row for msg, skipping null, blank or duplicate lines after trimming, so "
    * Busy " is stored as "Busy" and ignored if "Busy" exists. Clicking the label saves its text as
    * the status; the clear button drops the row and its entry, hides the divider when none remain
    * and saves the remaining keys.
    */
   public final void addStatusLine( String msg )
   {
      if ( msg == null )
         return;

      msg = msg.trim();

      if ( msg.length() == 0 )
         return;

      if ( statusViews.containsKey( msg ) )
         return;

      headerDivider.setVisibility( View.VISIBLE );

      final View child = getLayoutInflater().inflate( R.layout.base_line_text_and_buttons, null );
      ImageButton firstBtn = (ImageButton) child.findViewById( R.id.firstBtn );
      firstBtn.setImageResource( R.drawable.ic_label_clear );

      final EmojiTextView label = (EmojiTextView) child.findViewById( R.id.leftText );
      label.setClickable( true );
      label.setText( new FormattedText( msg ) );
      label.setTextColor( getResources().getColor( R.color.syncapp_text_5 ) );

      statusListContainer.addView( child );
      statusViews.put( msg, child );

      label.setOnClickListener( new ThrottledClickListener()
      {
         @Override
         public void onClicked( View v )
         {
            String status = label.getOriginal();
            setStatus( UpdaterSingleStatus.this, status );
         }
      } );

      firstBtn.setOnClickListener( new ThrottledClickListener()
      {
         @Override
         public void onClicked( View v )
         {
            statusListContainer.removeView( child );
            // Removal goes by value because the handler holds the row view, not its key.
            statusViews.values().remove( child );

            if ( statusViews.isEmpty() )
               headerDivider.setVisibility( View.GONE );

            putStringList( "StatusLines", statusViews.keySet() );
         }
      } );

   }


   /**
    * Enqueues command 12 with s only when s differs from the current label's original text, so
    * re-selecting the shown status sends nothing.
    */
   public final void saveStatus( String s )
   {
      if ( !Utils.equalsSafe( s, currentStatusText.getOriginal() ) )
         ActivityLauncher.enqueueByteCommand( getActivityId(), (byte) 12, s, false );
   }


   /**
    * Shows the cached status in the current row, adds it as a line if it is not yet a key, then
    * colors the matching row with text_1 and every other row with text_5.
    */
   public final void refreshStatus()
   {
      String status = ActivityLauncher.getFavoriteCache().getStatus();
      currentStatusText.setText( new FormattedText( status ) );
      currentStatusText.setTextColor( getResources().getColor( R.color.syncapp_text_1 ) );

      if ( !statusViews.containsKey( status ) )
      {
         addStatusLine( status );
         putStringList( "StatusLines", statusViews.keySet() );
      }

      for ( Map.Entry<String, View> e : statusViews.entrySet() )
      {
         String key = e.getKey();
         TextView status2 = (TextView) e.getValue().findViewById( R.id.leftText );

         if ( Utils.equalsSafe( key, status ) )
            status2.setTextColor( getResources().getColor( R.color.syncapp_text_1 ) );
         else
            status2.setTextColor( getResources().getColor( R.color.syncapp_text_5 ) );
      }
   }


   /**
    * Sets the header text of a two-line row; when both m and hintText are null the bottom line and
    * header divider are hidden, otherwise the bottom line shows m with hintText as its hint.
    */
   public final void bindStatusRow( View root, String header, String m, String hintText )
   {
      EmojiTextView topLine = (EmojiTextView) root.findViewById( R.id.topLine ).findViewById( R.id.leftText );
      topLine.setText( header );

      if ( ( m == null ) && ( hintText == null ) )
      {
         root.findViewById( R.id.bottomLine ).setVisibility( View.GONE );
         root.findViewById( R.id.headerDivider ).setVisibility( View.GONE );
      }
      else
      {
         EmojiTextView bottomLine = (EmojiTextView) root.findViewById( R.id.bottomLine ).findViewById( R.id.leftText );
         bottomLine.setText( new FormattedText( m ) );
         bottomLine.setHint( hintText );
      }
   }


   public static void setStatus( UpdaterSingleStatus status, String m )
   {
      status.saveStatus( m );
   }
}
