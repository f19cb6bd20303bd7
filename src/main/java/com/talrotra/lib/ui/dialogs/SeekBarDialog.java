/*
 * Preference that reads its title, unit suffix, limits and layout resource ids from XML attributes
 * when constructed, then inflates that layout each time the dialog view is created. The seek bar,
 * the value label and the stored integer are kept in step: every progress change updates the
 * label, writes the value when persisting is on and notifies change listeners. Cancelling writes
 * back the value captured when the dialog view was built or when the initial value was set.
 * construct must run before onCreateDialogView, because the layout and view ids it reads come from
 * there.
 */
package com.talrotra.lib.ui.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference that displays a dialog with a seek bar to pick an integer value.
 *
 */
public final class SeekBarDialog extends DialogPreference
{

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String TALROTRA_NAMESPACE = "http://schemas.talrotra.com/";
    private static final int DEFAULT_INITIAL_VALUE = 0;
    /**
     * Seek bar maximum used when the maxValue attribute is absent.
     */
    private static final int DEFAULT_MAX_VALUE = 16;

    private int     defaultValue   = DEFAULT_INITIAL_VALUE;
    private int     maxValue       = DEFAULT_INITIAL_VALUE;
    private int     value          = DEFAULT_INITIAL_VALUE;
    /**
     * Value written back when the dialog is cancelled.
     */
    private int     initialValue   = DEFAULT_INITIAL_VALUE;
    private String  title          = "";
    private String  valueMeasure   = "";

    /**
     * Resource ids from the custom namespace; each is 0 when its attribute is absent.
     */
    private int     dialogLayout;
    private int     dialogLayoutIdSeekBar;
    private int     dialogLayoutIdTitle;
    private int     dialogLayoutIdValue;


    public SeekBarDialog(
            Context context, AttributeSet attributeSet
    )
    {
        super( context, attributeSet );
        // Reads the attributes at once, so attributeSet must be non-null here.
        construct( attributeSet );
    }

    public SeekBarDialog(
            Context context, AttributeSet attributeSet, int defStyle
    )
    {
        super( context, attributeSet, defStyle );
        construct( attributeSet );
    }

    /**
     * Reads dialog settings and layout resources from XML attributes
     */
    private void construct( AttributeSet attributeSet )
    {
        title =
                attributeSet.getAttributeValue( ANDROID_NAMESPACE, "dialog_title" );
        // A missing attribute becomes an empty string, so title.trim() in onCreateDialogView never
        // meets null.
        title = title == null ? "" : title;

        valueMeasure =
                attributeSet.getAttributeValue( ANDROID_NAMESPACE, "value_measure" );
        valueMeasure = valueMeasure == null ? "" : valueMeasure;

        // Falls back to 0 when absent; also used as the fallback for getPersistedInt.
        defaultValue =
                attributeSet.getAttributeIntValue( ANDROID_NAMESPACE, "defaultValue", DEFAULT_INITIAL_VALUE );
        maxValue =
                attributeSet.getAttributeIntValue( ANDROID_NAMESPACE, "maxValue", DEFAULT_MAX_VALUE );

        dialogLayout = attributeSet.getAttributeResourceValue( TALROTRA_NAMESPACE, "dialog_layout", 0 );
        dialogLayoutIdSeekBar = attributeSet.getAttributeResourceValue( TALROTRA_NAMESPACE, "dialog_layout_id_seek_bar", 0 );
        dialogLayoutIdTitle = attributeSet.getAttributeResourceValue( TALROTRA_NAMESPACE, "dialog_layout_id_title", 0 );
        dialogLayoutIdValue = attributeSet.getAttributeResourceValue( TALROTRA_NAMESPACE, "dialog_layout_id_value", 0 );
    }

    @Override
    protected void onBindDialogView( View view )
    {
        super.onBindDialogView( view );
    }

    @Override
    protected View onCreateDialogView()
    {
        LayoutInflater inflater =
                ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // Inflated with no parent; dialogLayout must contain the three ids read in construct, or
        // the casts and calls below fail.
        View view = inflater.inflate( dialogLayout, null );

        final SeekBar seekBar =
                ( SeekBar ) view.findViewById( dialogLayoutIdSeekBar );

        final TextView titleView =
                ( TextView ) view.findViewById( dialogLayoutIdTitle );

        final TextView valueView =
                ( TextView ) view.findViewById( dialogLayoutIdValue );

        // Label is the number followed by the unit suffix, e.g. value 5 with measure "%" shows
        // "5%".
        valueView.setText( String.valueOf( value   ) + valueMeasure );

        // A blank or whitespace-only title hides the title view instead of showing empty text.
        if ( title.trim().length() > 0 )
        {
            titleView.setText( title );
        }
        else
        {
            titleView.setVisibility( View.GONE );
        }

        // event listener: update current value for the
        // progress bar when user move the seek bar
        final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                valueView.setText( String.valueOf( progress   ) + valueMeasure );
                // persist current value
                if ( shouldPersist() )
                {
                    // Writes on every step, so the value is stored before the dialog is confirmed;
                    // cancel undoes it in onDialogClosed.
                    persistInt( progress );
                }
                callChangeListener( new Integer( progress ) );
            }
        };
        // assign event handler to the seek bar
        seekBar.setOnSeekBarChangeListener( listener );

        // initializing...
        if ( shouldPersist() )
        {
            // Reloaded on every opening, so a later cancel restores the value the dialog opened
            // with.
            value = getPersistedInt( defaultValue );
            initialValue = getPersistedInt( defaultValue );
        }

        seekBar.setMax( maxValue );
        // The listener is already attached, so if this changes the progress, onProgressChanged
        // runs and persists the same value.
        seekBar.setProgress( value );

        return view;
    }

    @Override
    protected void onSetInitialValue(
            boolean restoreValue, Object defaultValue
    )
    {
        super.onSetInitialValue( restoreValue, defaultValue );
        if ( restoreValue )
        {
        	// Without persistence the restored value is 0, not the XML default.
        	value = shouldPersist() ? getPersistedInt( this.defaultValue ) : DEFAULT_INITIAL_VALUE;
            initialValue = value;
        }
        else
        {
        	// The default object must be an Integer for this cast to succeed.
        	value = ( Integer ) defaultValue;
            initialValue = value;
        }
    }

    @Override
    protected void onDialogClosed( boolean positiveResult )
    {
        super.onDialogClosed( positiveResult );
        // case: user cancel current dialog
        // restore previous value
        if ( !positiveResult )
        {
            // Nothing is written back when persistence is off; the fields keep their values.
            if ( shouldPersist() )
            {
                persistInt( initialValue );
                callChangeListener( new Integer( initialValue ) );
            }
        }
    }
}
