/*
 * Opens the store page named by a string resource, using Amazon, an alternate store or Google Play
 * links, depending on which store StoreLinks reports.
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;
import android.widget.Toast;

public class Market114817 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market114817_sublink);
        // Amazon is checked first, so it wins if both store checks report true.
        if(StoreLinks.isAmazonStore()){
            String id = StoreLinks.extractId(sublink);
            // If the extracted id is empty, a short toast is shown instead of opening a link.
            if(id.length()>0) StoreLinks.openLink(context, "amzn://apps/"+id, "http://www.amazon.com/gp/mas/dl/"+id);
            else Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }else if(StoreLinks.isAltStore()){
            String url = StoreLinks.getAltStoreUrl(context, sublink);
            // A null or empty URL opens nothing and shows no message.
            if(url!=null && !url.equals("")) StoreLinks.openLink(context, url, url);
        }
        else StoreLinks.openLink(context, "market://"+sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/"+sublink : "http://play.google.com/store/"+sublink);
    }
}
