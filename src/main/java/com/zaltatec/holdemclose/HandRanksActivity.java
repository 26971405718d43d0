/*
 * Lists every hand category from highest to lowest rank. Each row shows the category's label above
 * a card view of its example hand. The activity only attaches the adapter. The adapter maps list
 * positions to Hand.Category constants in reverse declaration order and builds rows on demand. It
 * reuses recycled rows, finding their two children by the fixed ids 0 and 1.
 */
package com.zaltatec.holdemclose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatec.holdemclose.poker.Hand;
import com.zaltatec.holdemclose.view.HandCardsView;

public class HandRanksActivity extends Activity {
    
    @SuppressWarnings("unused")
    private static final String LOG_TAG = HandRanksActivity.class.getSimpleName();
    
    private ListView handRanksView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_ranks);
        
        handRanksView = findViewById(R.id.hand_ranks_list);
        
        HandRanksAdapter adapter = new HandRanksAdapter(this);
        handRanksView.setAdapter(adapter);
    }
    
    private class HandRanksAdapter extends BaseAdapter {
        
        private Context context;
        
        public HandRanksAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getCount() {
            // Produces one row per category constant.
            return Hand.Category.values().length;
        }

        @Override
        public Object getItem(int position) {
            // Rows have no backing item object; getView derives everything from the position
            // alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Highest-ranked category first
            int index = Hand.Category.values().length - 1 - position;
            // The existing ordering comment relies on the constants being declared from lowest to
            // highest rank. With N constants, position 0 reads index N-1 and position N-1 reads
            // index 0.
            Hand.Category handCategory = Hand.Category.values()[index];
            
            LinearLayout handRankView;
            
            // Only a fresh row gets its children built here. Both paths then fill in the content
            // below, so recycled rows never show stale categories.
            if (convertView == null) {
               
                handRankView = new LinearLayout(context);
                handRankView.setOrientation(LinearLayout.VERTICAL);
                
                final TextView labelView = new TextView(context);
                // Fixed ids 0 and 1 let findViewById locate the label and card view in new and
                // recycled rows alike.
                labelView.setId(0);
                labelView.setTextSize(16);
                labelView.setGravity(Gravity.CENTER);
                labelView.setBackgroundColor(Color.rgb(102, 102, 102));
                labelView.setTextColor(Color.rgb(239, 239, 239));
                labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                handRankView.addView(labelView);
                
                // The card view is created in code, so it gets no XML attributes.
                HandCardsView handView = new HandCardsView(context, null);
                handView.setId(1);
                handRankView.addView(handView);
            }
            else {
                handRankView = (LinearLayout) convertView;
            }
            
            TextView labelView = handRankView.findViewById(0);
            labelView.setText(handCategory.stringResId());
            
            HandCardsView handView = handRankView.findViewById(1);
            // Card height is 31% of the list width. For example, a 1000 px wide list gives 310 px
            // tall cards with a 40 px gap below. The params are rebuilt on every bind, so recycled
            // rows follow the current width.
            int handViewHeight = (int) (parent.getWidth() * 0.31);
            LinearLayout.LayoutParams handViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, handViewHeight);
            handViewLayoutParams.setMargins(0, 0, 0, 40);
            handView.setLayoutParams(handViewLayoutParams);
            handView.setHand(handCategory.exampleHand());
            
            return handRankView;
        }
    }
}
