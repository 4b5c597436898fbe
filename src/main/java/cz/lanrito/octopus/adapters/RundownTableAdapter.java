/*
 * Fills a TableLayout with a rundown: one header row of column captions, one row per slug, then a
 * footer row showing when the rundown was last modified. Header, slug rows and footer all take
 * their columns from the same sorted style list of the RundownStyleSolver singleton, so their
 * cells line up. setRundown only appends rows and never clears the table, and setLastUpdate later
 * rewrites the footer by treating the table's last child as the footer. The two duration helpers
 * total slug times up to the first OFFAIR story, and OFFAIR rows show those totals in their
 * duration cells.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.fragment.RundownDetailFragment;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.RundownCustomColumn;
import cz.lanrito.octopus.objects.RundownStyle;
import cz.lanrito.octopus.objects.RundownStyleSolver;
import cz.lanrito.octopus.objects.Slug;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.utils.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RundownTableAdapter {

	private final LayoutInflater mInflater;
	private final Context mContext;

	/**
	 * Kept so the duration helpers and the OFFAIR row's name cell can reach the whole rundown; the
	 * duration helpers return 0 while it is null.
	 */
	private Rundown mRundown;
	/**
	 * Stays 0 until setLastUpdate is called, so a footer built by setRundown before that uses
	 * timestamp 0.
	 */
	private long mLastRundownUpdate;
	
	/**
	 * Receives row clicks together with the story global id taken from the row tag.
	 */
	RundownDetailFragment.RundownCallback mCallback;

	/**
	 * Row background for skipped slugs; it is applied after the story background, so it wins over
	 * it.
	 */
	private final String C_SKIPPED_SLUG_COLOR = "#cccccc";
	/**
	 * Hit-time cell background for slugs whose getHitTimeGray() is true.
	 */
	private final String C_COLOR_MANUAL_START = "#808080";
	
	public RundownTableAdapter(Context ctx) {
		this.mContext = ctx;
		this.mInflater = LayoutInflater.from(ctx);
	}

    // sets rundown and builds rundown columns
	public void setRundown(Rundown rndInput, TableLayout tableLayoutRoot, RundownDetailFragment.RundownCallback callback) {
		
		this.mRundown = rndInput;
		this.mCallback = callback;
		
		// The slug list is read once here, and each slug becomes one row in list order, placed
		// between the header and the footer rows.
		final ArrayList<Slug> arrSlugs = rndInput.getSlugs();
		int iSlugsCount = arrSlugs.size();

		this.buildListHeader(tableLayoutRoot);

		Slug sGenericSlug;
		int i;
		final TableRow.LayoutParams rlParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

		// One holder is reused for every slug, but setupView inflates a fresh root view on each
		// pass and overwrites the map entries key by key, so setData always writes into the row
		// being built.
		RundownListItem itemContainer = new RundownListItem(this.mContext);
		for (i = 0; i < iSlugsCount; i++) {
			sGenericSlug = arrSlugs.get(i);
			itemContainer.setupView(tableLayoutRoot, false);
			itemContainer.setData(sGenericSlug);
			View itemView = itemContainer.getView();

			TableRow trCurrentRow = new TableRow(this.mContext);
			// The tag is set only when the slug has a story, so the click listener below ignores
			// rows without a story.
			if (sGenericSlug.getStory() != null){
				trCurrentRow.setTag(sGenericSlug.getStory().getGlobalId());
			}
			trCurrentRow.addView(itemView, rlParams);
			// Copied into a final local so the lambda can capture it; it is the slug's index in
			// the slug list, not the row's child index in the table, because the header row sits
			// at child 0.
			final int index=i;
			trCurrentRow.setOnClickListener(v -> {
				if (v.getTag() != null) {
					mCallback.onRowClicked(v.getTag().toString(), index);
				}
			});
			
			tableLayoutRoot.addView(trCurrentRow);
		}

		this.buildListFooter(tableLayoutRoot);

	}

	// Each rundown row is a TableRow with a single item inside, those item have all callumns of rundown
	// this is row with captions of those columns basicaly
	private void buildListHeader(TableLayout tableLayoutRoot){
		
		// Built in header mode, so every column is centered no matter how the style aligns its
		// text.
		RundownListItem liHeaderHolder = new RundownListItem(this.mContext);
		liHeaderHolder.setupView(tableLayoutRoot, true);

		liHeaderHolder.mRootView.setBackgroundColor(this.mContext.getResources().getColor(R.color.akcent_color_grey));
		liHeaderHolder.mDivider.setVisibility(View.GONE);

		final List<RundownStyle> arrSortedStyles = RundownStyleSolver.getInstance().getArrSortedItems();
		// Only visible styles have a cell in the map, so captions of hidden styles are skipped.
		for (RundownStyle rsItem: arrSortedStyles){
			if (liHeaderHolder.mColumnMap.containsKey(rsItem.getKey())){
				liHeaderHolder.mColumnMap.get(rsItem.getKey()).setText(rsItem.getCaption());
			}
		}

		TableRow trHeaderRow = new TableRow(this.mContext);
		final TableRow.LayoutParams rlParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		trHeaderRow.addView(liHeaderHolder.getView(), rlParams);

		tableLayoutRoot.addView(trHeaderRow);

	}

	// gets the lines @ end od rundown like "Rundown modified..."
	private void buildListFooter( TableLayout tableLayoutRoot){
		
		RundownListItem liFooterItem = new RundownListItem(this.mContext);
		liFooterItem.setupView(tableLayoutRoot, false);
		
		// The "ago" suffix is added unless the relative text equals the "now" or "in future"
		// string; the footer then reads label, date, " - ", and the relative time.
		String strTime = Utility.timestampsToLanguage(this.mContext, this.mLastRundownUpdate, System.currentTimeMillis() );
		if( strTime != null && !strTime.equals(this.mContext.getResources().getString(R.string.time_string_now)) && !strTime.equals(this.mContext.getResources().getString(R.string.time_string_in_future)) ) {
			strTime+=" "+this.mContext.getResources().getString(R.string.ago_text);
		}
		liFooterItem.setFooterData(this.mContext.getString(R.string.last_rundown_modified) + " " +Utility.getDate(this.mContext, this.mLastRundownUpdate) + " - "+strTime);
		View vFooterView = liFooterItem.getView();

		TableRow trFooterRow = new TableRow(this.mContext);
		final TableRow.LayoutParams rlParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		trFooterRow.addView(vFooterView, rlParams);
		tableLayoutRoot.addView(trFooterRow);
	}

    // helper for summarezing duration
	public long getSlugsDuration() {
		long iSumSlugsDuration = 0;
		if (this.mRundown != null ){

			final ArrayList<Slug> arrSlugs = this.mRundown.getSlugs();
			boolean bCollectingOffAir = false;

			// A slug counts when its story is missing, has no type, or has a type other than TEXT,
			// OFFAIR or SEGMENT, as long as it is not skipped and no OFFAIR slug has come before
			// it. For example, slugs of 2000 ms, an OFFAIR story and then 3000 ms give 2000. TEXT
			// and SEGMENT slugs add nothing and do not stop the count.
			for (Slug sGenericSlug : arrSlugs ){
				if (sGenericSlug.getStory() == null 
						|| sGenericSlug.getStory().getStoryType()==null // avoid NPE
						|| Utility.isEmptyString(sGenericSlug.getStory().getStoryType())
						|| (!sGenericSlug.getStory().getStoryType().equals("TEXT") 
								&& !sGenericSlug.getStory().getStoryType().equals("OFFAIR")
								&& !sGenericSlug.getStory().getStoryType().equals("SEGMENT")) ){
					
					if (sGenericSlug.isSkip()) {
						continue;
					}

					if (bCollectingOffAir){
						continue;
					}

					if (sGenericSlug.getDuration() != null) {
						iSumSlugsDuration += sGenericSlug.getDuration().getMillis();
					}
				}else if (sGenericSlug.getStory() != null 
						&& sGenericSlug.getStory().getStoryType()!=null // avoid NPE
						&& !Utility.isEmptyString(sGenericSlug.getStory().getStoryType()) ){
					if (sGenericSlug.getStory().getStoryType().equals("OFFAIR") ) {
						// From here on, every later regular slug is left out of the total.
						bCollectingOffAir = true;
					}
				}
			}

		}
		return iSumSlugsDuration;
	}

    // helper for summarezing planned duration
	public long getSlugsPlannedDuration() {
		long iSumSlugsDuration = 0;
		if (this.mRundown != null ){

			final ArrayList<Slug> arrSlugs = this.mRundown.getSlugs();
			boolean bCollectingOffAir = false;

			for (Slug sGenericSlug : arrSlugs ){
				// Uses the same selection as getSlugsDuration, but adds the story's planned
				// duration instead of the slug's duration.
				if (sGenericSlug.getStory() == null 
						|| sGenericSlug.getStory().getStoryType()==null // avoid NPE
						|| Utility.isEmptyString(sGenericSlug.getStory().getStoryType())
						|| (!sGenericSlug.getStory().getStoryType().equals("TEXT") 
								&& !sGenericSlug.getStory().getStoryType().equals("OFFAIR")
								&& !sGenericSlug.getStory().getStoryType().equals("SEGMENT")) ){
					
					if (sGenericSlug.isSkip()) {
						continue;
					}

					if (bCollectingOffAir){
						continue;
					}
					
					// Slugs without a story pass the test above but add nothing to the planned
					// total.
					if (sGenericSlug.getStory() != null){
						iSumSlugsDuration += sGenericSlug.getStory().getPlannedDuration().getMillis();
					}
				}else if (sGenericSlug.getStory() != null 
						&& sGenericSlug.getStory().getStoryType()!=null // avoid NPE
						&& !Utility.isEmptyString(sGenericSlug.getStory().getStoryType()) ){
					if (sGenericSlug.getStory().getStoryType().equals("OFFAIR") ) {
						bCollectingOffAir = true;
					}
				}
			}

		}
		return iSumSlugsDuration;
	}

    // called on rundown update
	public void setLastUpdate(long iLastUpdate, TableLayout tableLayoutRoot){
		
		this.mLastRundownUpdate = iLastUpdate;
		// Assumes the footer is the last child of the table, which holds as long as nothing is
		// appended after setRundown's footer.
		int iFootPosition = tableLayoutRoot.getChildCount()-1;
		View vFooter = tableLayoutRoot.getChildAt(iFootPosition);
		
		if (vFooter!=null){
			
			// Finds the footer's NAME cell by the id that createRundownColumns gives to every NAME
			// column, then repeats the text that buildListFooter composes, using the new
			// timestamp.
			TextView tvNameOfRundown = (TextView) vFooter.findViewById(R.id.rundown_column_name);
			String strTime = Utility.timestampsToLanguage(this.mContext, this.mLastRundownUpdate, System.currentTimeMillis() );
			if( strTime != null && !strTime.equals(this.mContext.getResources().getString(R.string.time_string_now)) && !strTime.equals(this.mContext.getResources().getString(R.string.time_string_in_future)) ) {
				strTime+=" "+this.mContext.getResources().getString(R.string.ago_text);
			}
			tvNameOfRundown.setText(this.mContext.getString(R.string.last_rundown_modified) + " " +Utility.getDate(this.mContext, this.mLastRundownUpdate)  + " - "+strTime);
		}
	}
    
	
    // one row of rundown basicaly
	class RundownListItem {

		private final Context mCtx;

		private LinearLayout mRootView;
		private View mDivider;
		/**
		 * Column key to cell view. It holds only visible styles, and a repeated key replaces the
		 * earlier view in the map.
		 */
		private final HashMap<String, TextView> mColumnMap = new HashMap<>();
		
		// constructor
		public RundownListItem(Context ctxContext){
			this.mCtx = ctxContext;
		}

        // adds one column to row
		private TextView addTextView(final LinearLayout llMainView, final int iWidth, final String strTextValueKey, final int iAlign){
			// Text size is read as pixels, so it is applied below with COMPLEX_UNIT_PX to avoid
			// scaling it a second time.
			float textSize = this.mCtx.getResources().getDimension(R.dimen.rundown_text_size);
			int padding = this.mCtx.getResources().getDimensionPixelSize(R.dimen.rundown_padding);
			int columnPadding = this.mCtx.getResources().getDimensionPixelSize(R.dimen.fragment_rundown_item_padding);
			// Converts the style width from dp to pixels, rounding to nearest: 80 dp at density
			// 1.5 gives 80*1.5+0.5 = 120.5, truncated to 120.
			int finalWidth = (int) (iWidth*this.mCtx.getResources().getDisplayMetrics().density+0.5f);

			TextView tv = new TextView(this.mCtx);
			llMainView.addView(tv);
			TableLayout.LayoutParams lParams = new TableLayout.LayoutParams();
			// MATCH_PARENT height stretches every cell to the tallest cell in the row, so
			// backgrounds fill the whole row height.
			lParams.height = TableLayout.LayoutParams.MATCH_PARENT;
			lParams.width = TableLayout.LayoutParams.WRAP_CONTENT;
			tv.setLayoutParams(lParams);

			tv.setPadding(padding, columnPadding, padding, columnPadding);

			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Equal min and max width fix the column width, which keeps the header, slug and
			// footer cells aligned.
			tv.setMinWidth(finalWidth);
			tv.setMaxWidth(finalWidth);

			tv.setGravity(iAlign);
			
			this.mColumnMap.put(strTextValueKey, tv);

			return tv;
		}

		// builds view
		public void setupView(ViewGroup parent, final boolean bIsHeader){
			// Inflated without attaching, so the caller can place the view into a TableRow; parent
			// only provides the layout params.
			this.mRootView = (LinearLayout)mInflater.inflate(R.layout.fragment_rundown_table_layout, parent, false);
			LinearLayout llMainView = (LinearLayout) this.mRootView.findViewById(R.id.fragment_rundown_table_columns);
			this.createRundownColumns(llMainView, bIsHeader);
			this.mDivider = this.mRootView.findViewById(R.id.fragment_rundown_table_divider);
		}

        // helper for setting colour
		private void setTextviewTextColor(Story sStory, TextView tvTextView){
			// The text color changes only when the story has a non-empty foreground color;
			// otherwise the cell keeps the color from the layout.
			if (sStory != null
					&& sStory.getForegroundColor()!=null 
					&& !"".equals(sStory.getForegroundColor()) ) {

				int iColor = Utility.parseRGBAColor(sStory.getForegroundColor());
				tvTextView.setTextColor(iColor);

			}
		}

        // sets data in column
		public void setData(Slug sSlugContainer){

			Story sStory = sSlugContainer.getStory();
			// An empty type stands for any slug without a story or type, so the equals checks
			// below never meet null.
			String strStoryType = "";
			if (sSlugContainer.getStory() != null)
				strStoryType = sSlugContainer.getStory().getStoryType();
			if (Utility.isEmptyString(strStoryType))
				strStoryType = "";

			// goes thru all columns
			final List<cz.lanrito.octopus.objects.RundownStyle> arrShownStyles = RundownStyleSolver.getInstance().getArrSortedItems();
			for (cz.lanrito.octopus.objects.RundownStyle rsItem:arrShownStyles){

				// skip if invisibles
				if (!rsItem.getVisible())
					continue;
				
				TextView tvGenericTextView = this.mColumnMap.get(rsItem.getKey());
				if (tvGenericTextView == null) 
					continue;

				// Cells are made visible first, then hidden again below for TEXT, OFFAIR and
				// SEGMENT rows. INVISIBLE keeps the cell's width, so later columns do not shift.
				tvGenericTextView.setVisibility(View.VISIBLE);

				// get data
				boolean hasType = strStoryType.equals("TEXT") 
						|| strStoryType.equals("OFFAIR")  
						|| strStoryType.equals("SEGMENT");
				switch (rsItem.getCellType()){
				case PAGE:
					tvGenericTextView.setText(sSlugContainer.getPageNo());
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case NAME:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().getName());
					}
					if (strStoryType.equals("OFFAIR")){
						// OFFAIR rows drop the story name and show an arrow plus the rundown's
						// formatted name.
						tvGenericTextView.setText("\u2191 " + mRundown.getFormattedName(mContext));
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);
					break;
				case DURATION:

					if (sSlugContainer.getDuration()!=null){
						tvGenericTextView.setText(sSlugContainer.getDurationFormatted());
					} else {
						tvGenericTextView.setText("00:00");
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);

					if (strStoryType.equals("OFFAIR")){
						// The millisecond total is divided by 1000 before formatting, so for
						// example 95000 ms is passed on as 95.
						tvGenericTextView.setText("\u03a3" + Utility.convertSlugFullTimestampToString(getSlugsDuration() / 1000) );
					}
					if (strStoryType.equals("TEXT")){
						tvGenericTextView.setVisibility(View.INVISIBLE);
					}
					break;
				case FORMAT:
					
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().getFormat());
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case PRESENTERS:
					// The sources override in order: story presenters, then the slug's own
					// presenter, then the script's presenter users, joined with ", " and wrapped
					// in bold tags. For example, two users named A and B give "<b>A, B</b>".
					if (sSlugContainer.getStory() != null && !Utility.isEmptyString(sSlugContainer.getStory().getPresenters()) ){
							tvGenericTextView.setText(sSlugContainer.getStory().getPresenters());
					}
					if ( !Utility.isEmptyString(sSlugContainer.getSlugPresenter()) ){
						tvGenericTextView.setText(sSlugContainer.getSlugPresenter());
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);

					if (sSlugContainer.getStory() != null && sSlugContainer.getStory().getScript(mContext) != null){
						final ArrayList<User> arrPresenters =  sSlugContainer.getStory().getScript(mContext).getPresenters();
						if (arrPresenters.size()>0){
							StringBuilder sbNames = new StringBuilder();
							int iPresentersSize = arrPresenters.size();
							int iCurrentPresenter = 0;
							sbNames.append("<b>");
							for (User uPresenter: arrPresenters){
								sbNames.append(uPresenter.getLongName());
								if (iCurrentPresenter!=iPresentersSize-1){
									sbNames.append(", ");
								}
								iCurrentPresenter++;
							}
							sbNames.append("</b>");
							
							tvGenericTextView.setText(Html.fromHtml(sbNames.toString()));
						}
					}
					
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case STATUS:
					if (sSlugContainer.getStory() != null && sSlugContainer.getStory().getStoryStatus() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().getStoryStatus().getText());
						
						if (sSlugContainer.getStory().getStoryStatus().getBackgroundColor() != null){
							// Status colors go through Color.parseColor, which throws
							// IllegalArgumentException on a string it cannot parse. The story
							// foreground color is not applied to this cell.
							tvGenericTextView.setBackgroundColor(Color.parseColor(sSlugContainer.getStory().getStoryStatus().getBackgroundColor()));
						}
						if (sSlugContainer.getStory().getStoryStatus().getForegroundColor() != null){
							tvGenericTextView.setTextColor(Color.parseColor(sSlugContainer.getStory().getStoryStatus().getForegroundColor()));
						}
						
					}
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case MOS:
					if (sSlugContainer.getMOSDeviceStatus() != null){
						tvGenericTextView.setText(sSlugContainer.getMOSDeviceStatus().getName());
							tvGenericTextView.setBackgroundColor(Utility.parseRGBAColor(sSlugContainer.getMOSDeviceStatus().getBackgroundColor()));
							tvGenericTextView.setTextColor(Utility.parseRGBAColor(sSlugContainer.getMOSDeviceStatus().getForegroundColor()));
					}
					// Runs after the device colors are set, so a story foreground color overrides
					// the device's text color.
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case CREATED_BY:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().getCreatedBy());
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case MODIFIED_BY:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().getModifiedBy());
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case MODIFIED:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(Utility.convertTimestampToLocaleString(mContext, sSlugContainer.getStory().getModified()));
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				case CREATED:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(Utility.convertTimestampToLocaleString(mContext, sSlugContainer.getStory().getCreated()));
					}
					this.setTextviewTextColor(sStory, tvGenericTextView);
					if (hasType) tvGenericTextView.setVisibility(View.INVISIBLE);
					break;
				// Like the cases down to HIT_TIME and BACK_TIME, this cell stays visible on TEXT,
				// OFFAIR and SEGMENT rows and does not take the story text color.
				case PLANNED_DURATION:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().getPlannedDurationFormatted());
					}
					if (strStoryType.equals("OFFAIR")){
						tvGenericTextView.setText("\u03a3" + Utility.convertSlugFullTimestampToString(getSlugsPlannedDuration() / 1000) );
					}
					break;
				case CLIP_IN_OUTS:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(sSlugContainer.getStory().clipInOuts());
					}
					break;
				case CLIP_IDS:
					if (sSlugContainer.getStory() != null){
						tvGenericTextView.setText(RundownStyleSolver.getRichtextValueFromString(sSlugContainer.getStory().getClipIds()), TextView.BufferType.SPANNABLE);
					}
					break;
				case HIT_TIME:
					// The continue moves on to the next style, so a skipped slug's hit-time cell
					// keeps the freshly inflated empty state.
					if (sSlugContainer.isSkip())
						continue;
					
					if (sSlugContainer.getHitTimeGray()){
						tvGenericTextView.setBackgroundColor(Utility.parseRGBAColor(C_COLOR_MANUAL_START));
					}
					
					tvGenericTextView.setText(sSlugContainer.getHitTimeFormated());
					
					break;
				case BACK_TIME:
					if (sSlugContainer.isSkip())
						continue;
					
					tvGenericTextView.setText(sSlugContainer.getBackTimeFormated());
					break;
				case CUSTOM:
						// A missing value clears the cell; a BOOLEAN value is used as an asset
						// file name and drawn as an image; any other value is shown as plain text.
						RundownCustomColumn rcColumn = sSlugContainer.getValueForKey(rsItem.getKey());
						if (rcColumn == null) {
							tvGenericTextView.setText("");
						} else if (rcColumn.getType() == RundownCustomColumn.RundownCustomCellType.BOOLEAN){
							
							try {
								InputStream ins = this.mCtx.getAssets().open(rcColumn.getValue());
								Drawable d = Drawable.createFromStream(ins, null);
								ins.close();
								
								// The image replaces a single space, and its bounds are set to a
								// square of the cell's line height so it fits one text line.
								SpannableString spu = new SpannableString(" ");

								d.setBounds(0, 0, tvGenericTextView.getLineHeight(),
										tvGenericTextView.getLineHeight());
								
								ImageSpan spi = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);  
								spu.setSpan(spi, 0, spu.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);  
								tvGenericTextView.setText(spu);
							} catch (IOException e) {
								// An asset that cannot be opened leaves the cell empty instead of
								// failing the row.
								tvGenericTextView.setText("");
							}
							
						} else {
							tvGenericTextView.setText(rcColumn.getValue());
						}
					break;
				default:
					break;
				}

			}

			// The story background is applied first and the skipped color second, so a skipped
			// slug always shows the skipped color.
			if (sSlugContainer.getStory() != null && sSlugContainer.getStory().getBackgroundColor()!=null ){
				mRootView.setBackgroundColor(Utility.parseRGBAColor(sSlugContainer.getStory().getBackgroundColor()));
			}
			
			if (sSlugContainer.isSkip())
				this.mRootView.setBackgroundColor(Utility.parseRGBAColor(C_SKIPPED_SLUG_COLOR));
		}

		public View getView(){
			return this.mRootView;
		}

		public void setFooterData(String iLastModified) {
			// The footer text goes into the first style of type NAME in sorted order, and the loop
			// stops there.
			mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.akcent_color_white));

			final List<cz.lanrito.octopus.objects.RundownStyle> arrShownStyles = RundownStyleSolver.getInstance().getArrSortedItems();
			for (cz.lanrito.octopus.objects.RundownStyle rsItem:arrShownStyles){
				if (rsItem.getCellType() == RundownStyle.CellType.NAME){
					TextView tvNamecell = this.mColumnMap.get(rsItem.getKey());
					tvNamecell.setText(iLastModified);
					break;
				}
			}
		}

		/**
		 * Only visible styles get a cell, in sorted order. NAME cells also get a fixed id, which
		 * setLastUpdate uses to find the footer's text cell.
		 */
		private void createRundownColumns(LinearLayout llMainView, final boolean bIsHeader){
			
			final List<cz.lanrito.octopus.objects.RundownStyle> arrSortedStyles = RundownStyleSolver.getInstance().getArrSortedItems();
			for (cz.lanrito.octopus.objects.RundownStyle rsItem: arrSortedStyles){
				if (!rsItem.getVisible())
					continue;
				
				int iTextAlign = bIsHeader ? Gravity.CENTER : rsItem.getTextAlignment();
				TextView tvCreatedTextView = this.addTextView(llMainView, rsItem.getCellSize().width, rsItem.getKey(), iTextAlign);
				if (rsItem.getCellType() == RundownStyle.CellType.NAME){
					tvCreatedTextView.setId(R.id.rundown_column_name);
				}
				
			}
			
		}
	}
}
