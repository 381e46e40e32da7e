/*
 * Shows transactions in a PinnedSectionListView, where each entry is either a transaction row
 * (type 0) or a date header (type 1) that stays pinned while scrolling. Each entry's own getType
 * value chooses its layout, so with getViewTypeCount returning 2, every type must be 0 or 1.
 * Headers show the transaction date on a faded accent background. Transaction rows show the
 * description, the category and an amount coloured by its sign. Counts and items are read from the
 * model's transaction list on every call, so the adapter always reflects that list as it stands.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.TransactionResponseModel;
import com.qualeza.view.Item;
import com.qualeza.view.PinnedSectionListView;

import java.text.DecimalFormat;

public class TransactionAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private LayoutInflater inflater;
    private TransactionResponseModel model;
    private int greenColor;
    /**
     * Always two decimals and at least one integer digit: 5 gives "5.00" and 0.5 gives "0.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    public TransactionAdapter(Context context, TransactionResponseModel model) {
        inflater = LayoutInflater.from(context);
        // Resolved once here rather than on every bind.
        greenColor = context.getResources().getColor(R.color.green);
        this.model = model;
    }

    public static class ViewHolder {
        private TextView subTitleTextView;
        private TextView amountTextView;
        private TextView titleTextView;
    }

    protected void prepareSections(int sectionsNumber) {

    }

    protected void onSectionAdded(Item section, int sectionPosition) {

    }

    @Override
    public View getView(final int position, View inView, ViewGroup parent) {
        final TransactionResponseModel.Data.Transaction txn = (TransactionResponseModel.Data.Transaction) getItem(position);
        final int type = getItemViewType(position);
        final ViewHolder viewHolder;
        if (inView == null) {
            viewHolder = new ViewHolder();
            // Header holders find only the title view, so their subtitle and amount stay null;
            // this depends on ListView passing back only a recycled view of the same type.
            if (type == 0) {
                inView = inflater.inflate(R.layout.item_txn_detail, parent, false);
                viewHolder.subTitleTextView = (TextView) inView.findViewById(R.id.sub_title);
                viewHolder.amountTextView = (TextView) inView.findViewById(R.id.amount);
            } else {
                inView = inflater.inflate(R.layout.item_txn_section_header, parent, false);
            }
            viewHolder.titleTextView = (TextView) inView.findViewById(R.id.title);
            inView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) inView.getTag();
        }

        if (type == 1) {
            viewHolder.titleTextView.setBackgroundColor(parent.getResources().getColor(R.color.color_accent_faded));
            viewHolder.titleTextView.setText(txn.getTransactionDate());
        } else {
            viewHolder.titleTextView.setBackgroundColor(parent.getResources().getColor(android.R.color.transparent));
            // The description is trimmed, so it must not be null.
            viewHolder.titleTextView.setText(txn.getDescription().trim());
            viewHolder.subTitleTextView.setText(txn.getCategory());

            try {
                double txnAmount = Double.parseDouble(txn.getAmount());
                // Amounts above zero show green with "$", so 12.5 gives "$12.50". Zero and
                // negative amounts show black, negated after "-$", so -3 gives "-$3.00" and 0
                // gives "-$0.00".
                if (txnAmount > 0) {
                    viewHolder.amountTextView.setTextColor(greenColor);
                    viewHolder.amountTextView.setText("$" + decimalFormat.format(txnAmount));
                } else {
                    viewHolder.amountTextView.setTextColor(Color.BLACK);
                    viewHolder.amountTextView.setText("-$" + decimalFormat.format(-1 * txnAmount));
                }
            } catch (NumberFormatException nfe) {
                // An amount that does not parse as a number is shown as received, after a "$", in
                // black.
                viewHolder.amountTextView.setTextColor(Color.BLACK);
                viewHolder.amountTextView.setText("$" + txn.getAmount());
            }
        }

        return inView;
    }






    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        TransactionResponseModel.Data.Transaction txn = (TransactionResponseModel.Data.Transaction) getItem(position);
        return txn.getType();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only date headers pin.
        return viewType == 1;
    }

    @Override
    public int getCount() {
        return model.getData().getTransactions().size();
    }

    @Override
    public Object getItem(int position) {
        return model.getData().getTransactions().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
