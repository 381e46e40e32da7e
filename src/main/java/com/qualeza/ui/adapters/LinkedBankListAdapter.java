/*
 * Lists a user's linked banks, one text row per entry of LinkedBanks.getData(), showing the bank
 * name resolved from each entry's site id. The text colour is parsed once in the constructor and
 * applied, together with a fixed 22sp size, only when a row is first inflated. Recycled rows keep
 * those settings and only get new text.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.Bank;
import com.qualeza.model.LinkedBanks;

/**
 * @see Bank
 * @see LinkedBanks
 */
public class LinkedBankListAdapter extends BaseAdapter {

    public static class ViewHolder {
        TextView textView;
    }

    private LinkedBanks banks;
    private LayoutInflater inflater;
    private int textColor;

    public LinkedBankListAdapter(Context context, LinkedBanks banks,
                                 String textColorCode) {
        this.banks = banks;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so an
        // invalid colour code makes the constructor fail.
        textColor = Color.parseColor(textColorCode);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return banks.getData().size();
    }

    @Override
    public Object getItem(int position) {
        return banks.getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.onboarding_select_bank_list_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.textView = (TextView) convertView
                    .findViewById(R.id.onboarding_select_bank_list_item_name);
            // -1 is the packed ARGB value of opaque white (#FFFFFFFF), so only that colour leaves
            // the layout's own text colour in place.
            if (textColor != -1) {
                viewHolder.textView.setTextColor(textColor);
            }
            viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LinkedBanks.Data bankData = banks.getData().get(position);
        // The name is resolved from the site id through Bank and is used both as the visible text
        // and as the content description read by accessibility services.
        viewHolder.textView.setText(Bank
                .getBankFromSiteId(bankData.getSiteId())
                .getName());
        viewHolder.textView.setContentDescription(Bank
                .getBankFromSiteId(bankData.getSiteId())
                .getName());
        return convertView;
    }

}
