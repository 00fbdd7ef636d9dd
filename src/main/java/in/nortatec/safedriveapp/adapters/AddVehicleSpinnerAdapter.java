/*
 * Binds a list of SpinnerModel items to a spinner. The closed view and the drop-down rows both go
 * through getCustomView, so a change there affects both. Each row shows the item's label, and
 * shows its image only when the item is past the first position and has a nonzero resource id.
 */
package in.nortatec.safedriveapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.models.SpinnerModel;

import java.util.ArrayList;

/* Car type picker of the vehicle form: label and picture; item 0, the "Car Type" prompt, has no picture. */
public class AddVehicleSpinnerAdapter extends ArrayAdapter<SpinnerModel> {

    /**
     * The same list given to the ArrayAdapter super constructor; rows are read from it by
     * position.
     */
    private ArrayList<SpinnerModel> items;
    private LayoutInflater inflater;
    /**
     * Layout id inflated for every row, closed or in the drop-down, so it must contain both
     * spinner_text and spinner_image.
     */
    private int resource;

    public AddVehicleSpinnerAdapter(Activity context, int resource, ArrayList<SpinnerModel> items, Resources res) {
        super(context, resource, items);
        this.items = items;
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates only when no recycled row is passed in; a reused row may still carry the other
     * image visibility, which is why both branches set it explicitly.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.spinner_text);
        ImageView image = (ImageView) convertView.findViewById(R.id.spinner_image);
        SpinnerModel item = items.get(position);
        label.setText(item.getLabel());
        // An image id of 0 is treated as "no image" and collapses the view, as does position 0
        // whatever its image.
        if (position == 0 || item.getImage() == 0) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageResource(item.getImage());
            image.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
