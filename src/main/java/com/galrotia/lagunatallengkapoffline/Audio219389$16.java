package com.galrotia.lagunatallengkapoffline;

/**
 * Forwards download callbacks for one AudioItem to the outer Audio219389.
 */
final class Audio219389$16 implements Downloader.ResultListener {

    final Audio219389 outer;
	final AudioItem item;

    Audio219389$16(Audio219389 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        outer.handleDownloadResult(this.item, result);
   }

    // Keep the html only for result types -1 and -3.
    @Override
    public final void onHtml(String html, int type) {
    
        // Other types leave lastBadHtml unchanged, so it keeps the html of the latest -1 or -3
        // result.
        if(type == -1 || type == -3)
            outer.lastBadHtml = html;
        
        return;
   }
   
}
