/*
 * Binds a list of cart items into RecyclerView rows. Each row gets an optional thumbnail, title
 * and subtitle lines, a sale price with a struck-through list price, a packing label and a
 * quantity stepper. The constructor scans the items once to decide whether any has a file, and
 * that one flag controls the image slot for every row. When an item carries a form record, binding
 * walks its groups to collect attachment files, build a comma-separated details line and fill
 * price builders. Quantity edits reach the shared OnCartChangeListener through a
 * CartQuantityListener that reads the item from the stepper's tag.
 */
package app.cart.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.sync.task2.PhotoDownloadTask;
import app.cart.view.CartItem;
import app.cart.view.ProductPrice;
import app.image.loader.ImageLoader;
import app.ui.AndroidUtils;
import contact.ListSerializer;
import app.form.field.BaseField;
import app.form.field.DecimalField;
import app.form.field.FieldList;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.field.StringValue;
import app.form.field.UnitField;
import app.form.logic.Template;
import app.form.logic.Field2;
import app.aliases.ColumnAliases;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import app.util.StringUtils;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartAdapter extends RecyclerView.Adapter {
	/**
	 * Receives the item id after each quantity change; it may be null, which CartQuantityListener
	 * checks before calling it.
	 */
	public CartAdapter.OnCartChangeListener listener;
	public List<CartItem> items;
	public String qtyFieldName;
	/**
	 * True when at least one item has a non-empty file list; it is computed only in the
	 * constructor, so later changes to items do not update it.
	 */
	public boolean hasImages = false;
	public String cartMode;

	public interface OnCartChangeListener {
		void onCartChanged(Token itemId);
	}

	public CartAdapter(CartAdapter.OnCartChangeListener cartChangeListener, List<CartItem> items, String qtyFieldName, String cartMode) {
		super();
		this.listener = cartChangeListener;
		this.items = items;
		this.qtyFieldName = qtyFieldName;
		this.cartMode = cartMode;

		// Stops at the first item with files, for example items [no files, one file] gives false
		// then true and breaks; an empty list leaves the flag false.
		for (CartItem item : items) {
			List<File> files = item.files;
			hasImages = files != null && !files.isEmpty();
			if (hasImages) break;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CartItemViewHolder vh = (CartItemViewHolder) holder;
		final CartItem item = items.get(position);
		final CartAdapter.OnCartChangeListener listener = this.listener;

		// While any item has images, every row keeps its image slot visible, even rows without
		// files, and the drawable is cleared first so a recycled row never shows the previous
		// item's picture.
		if (hasImages) {
			vh.image.setVisibility(View.VISIBLE);
			vh.image.setImageDrawable(null);

			int size = AndroidUtils.getButtonPadding();
			List<File> files = item.files;
			if (files != null && !files.isEmpty()) {
				Context context = vh.itemView.getContext();
				File file = files.get(0);
				// Only the first file of the item is shown, and only when it exists on disk.
				if (file != null && file.exists()) {
					RequestBuilder<Drawable> dr = ImageLoader.loadDrawable(context, file);
					// The signature uses the file's last-modified time, so a file rewritten at the
					// same path gets a new cache key; disk caching is turned off.
					dr.apply(new RequestOptions()
						.override(size, size)
						.placeholder((Drawable)null)
						.signature(new ObjectKey(String.valueOf(file.lastModified())))
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.dontTransform()
						.dontAnimate());
					dr.into(vh.image);
				} else {
					// A missing file leaves the slot empty and queues a download on the shared
					// SyncService queue; each bind of such a row enqueues a new task.
					vh.image.setImageDrawable(null);
					if (file != null) {
						PhotoDownloadTask task = new PhotoDownloadTask(null, file, false);
						SyncService.INSTANCE.downloadQueue.enqueue(task);
					}
				}
			}
		} else {
			vh.image.setVisibility(View.GONE);
		}

		String details = "";
		// The document must be a PollState whose record is a Template, otherwise the casts below
		// throw ClassCastException.
		PollStateView document = item.document;
		List<ProductPrice> prices = new ArrayList<>();
		if (document != null) {
			List<File> fileList = new ArrayList<>();

			// collect attachment files
			PollState pollState = (PollState) document;
			Template quiz = (Template) pollState.getRecord();
			for (int i = 0; i < quiz.group.countChildren(); i++) {
				FieldList tree = quiz.getSubtree(i);
				if (tree != null) {

					int groupSize = tree.fields.length;
					for (int j = 0; j < groupSize; j++) {
						BaseField field = tree.fields[j];
						String name = field.getLabel();
						// Only fields whose type string equals "13" are treated as attachments.
						if (field.type.equals("13")) {

							File file = null;
							{
								pollState.getCreatorId();
								int count = pollState.getSnapshot().size();
								String blob = null;
								// The first choice row holding a non-null value under this field's
								// label supplies the encoded blob.
								for (int ci = 0; ci < count; ci++) {
									RecordValue recordValue = pollState.getChoice(ci);
									if (recordValue != null) {
										blob = recordValue.getValueText(name);
										if (blob != null) break;
									}
								}

								String identifier = null;
								if (blob != null) {
									// Key 1 of the parsed map gives the identifier used for the
									// cache lookup; the other keys must hold digits when
									// non-empty, or parseLong or parseInt throws out of the bind.
									ByteStringMap data = new ByteStringMap(blob);
									identifier = data.getValueFor((byte) 1);
									String timeString = data.getValueFor((byte) 2);
									String sizeString = data.getValueFor((byte) 3);
									String widthString = data.getValueFor((byte) 4);
									long fileSize = 0L;
									if (!TextUtils2.isNullOrEmpty(timeString)) fileSize = Long.parseLong(timeString);
									int fileWidth = 0;
									if (!TextUtils2.isNullOrEmpty(sizeString)) fileWidth = Integer.parseInt(sizeString);
									int fileHeight = 0;
									if (!TextUtils2.isNullOrEmpty(widthString)) fileHeight = Integer.parseInt(widthString);
								}

								if (identifier != null) {
									file = SyncService.INSTANCE.attachmentCache.profileFile(identifier);
								}
							}

							if (file != null) {
								fileList.add(file);
							}
						}
					}
				}
			}

			String itemCode = null;
			String name = null;
			String productCode = null;
			// Second pass: group i is paired with choice row i, and entry.values[j] must line up
			// with codes.fields[j] for every j.
			Template catalogueDefinition = (Template) pollState.getRecord();
			RecordValue entry = null;
			int size = catalogueDefinition.group.countChildren();
			for (int i = 0; i < size; i++) {
				Field2 tagField = catalogueDefinition.group.getChild(i);
				entry = pollState.getChoice(i);
				FieldList temp = tagField.codes;
				StringBuilder tags = new StringBuilder();
				for (int j = 0, len = temp.fields.length; j < len; j++) {
					BaseField filter = temp.fields[j];
					String filterName = filter.getLabel();
					FieldValue filterValue = null;
					// With no choice row for the group, every field value is null and formatted
					// text falls back to null or empty.
					if (entry == null) {
						filterValue = null;
					} else {
						filterValue = entry.values[j];
					}

					// For name, product code and item code the first non-empty value wins; the
					// else-if order means a label matching the name aliases is never checked
					// against the later lists.
					if (ColumnAliases.nameAliases.hasAlias(filterName)) {
						if (TextUtils2.isNullOrEmpty(name)) {
							name = filterValue != null ? filter.formatValue(filterValue) : null;
						}
					} else if (ColumnAliases.descriptionAliases.aliases.contains(filterName.toLowerCase())) {
						if (TextUtils2.isNullOrEmpty(productCode)) {
							productCode = filterValue != null ? filter.formatValue(filterValue) : null;
						}
					} else if (ColumnAliases.companyAliases.aliases.contains(filterName.toLowerCase())) {
						if (TextUtils2.isNullOrEmpty(itemCode)) {
							itemCode = filterValue != null ? filter.formatValue(filterValue) : null;
						}
					} else if (ColumnAliases.sortOrderAliases.aliases.contains(filterName.toLowerCase())) {
						String unlimitedCode = filterValue != null ? filter.formatValue(filterValue) : "";
						try {
							Integer.parseInt(unlimitedCode);
						} catch (NumberFormatException ignored) {
						}
					} else {
						// Visible fields not matching any known alias become "Label value" entries
						// joined by ", ", for example Color=Red and Size=M give "Color Red, Size
						// M"; empty values are skipped.
						if (!SyncConstants.isHiddenField(filter, entry) && !ColumnAliases.isKnownField(filterName.toLowerCase())) {
							String label = filterValue != null ? filter.formatValue(filterValue) : "";
							if (!TextUtils2.isNullOrEmpty(label)) {
								if (tags.length() > 0) tags.append(", ");
								tags.append(filterName);
								tags.append(" ");
								tags.append(label);
							}
						}
					}
				}

				// Overwritten for every group, so the details line shown is the one built from the
				// last group.
				details = tags.toString();
				ProductPrice.Builder builder = new ProductPrice.Builder();
				// Walks the same fields again, this time filling a ProductPrice.Builder according
				// to which alias list the lowercased label matches.
				for (int j = 0, len = temp.fields.length; j < len; j++) {
					BaseField filter = temp.fields[j];
					String filterName = filter.getLabel();
					FieldValue filterValue = null;
					if (entry == null) {
						filterValue = null;
					} else {
						filterValue = entry.values[j];
					}

					// A unit field supplies the amount with its prefix, suffix and alternate
					// prefix and suffix; position comes from the field's decimals, and a later
					// list-price field overwrites it.
					if (ColumnAliases.priceAliases.hasAlias(filterName.toLowerCase())) {
						if (filter.isUnit()) {
							UnitField amountField = (UnitField) filter;
							builder.saleAmount = amountField.displayValue(filterValue);
							builder.saleCurrency = amountField.getPrefix();
							builder.saleLabel = amountField.getSuffix();
							builder.saleRaw = amountField.getAltPrefix();
							builder.saleDisplay = amountField.getAltSuffix();
							builder.position = amountField.getDecimals();
						} else {
							String label = filterValue != null ? filter.formatValue(filterValue) : null;
							builder.saleAmount = label;
						}

					} else if (ColumnAliases.uomAliases.hasAlias(filterName.toLowerCase())) {
						String label = filterValue != null ? filter.formatValue(filterValue) : null;
						builder.sku = label;
					} else if (ColumnAliases.packingAliases.hasAlias(filterName.toLowerCase())) {
						String label = filterValue != null ? filter.formatValue(filterValue) : null;
						builder.code = filterName;
						builder.label = label;
					} else if (ColumnAliases.mrpAliases.hasAlias(filterName.toLowerCase())) {
						if (filter.isUnit()) {
							UnitField amountField = (UnitField) filter;
							builder.listAmount = amountField.displayValue(filterValue);
							builder.listCurrency = amountField.getPrefix();
							builder.listLabel = amountField.getSuffix();
							builder.listRaw = amountField.getAltPrefix();
							builder.listDisplay = amountField.getAltSuffix();
							builder.position = amountField.getDecimals();
						} else {
							String label = filterValue != null ? filter.formatValue(filterValue) : null;
							builder.listAmount = label;
						}
					} else if (ColumnAliases.outOfStockAliases.hasAlias(filterName.toLowerCase())) {
						// The first element of the serialized list is parsed with
						// Boolean.parseBoolean, so only a case-insensitive "true" sets the flag;
						// any other value or value type gives false.
						if (filterValue instanceof StringValue) {
							String label = ListSerializer.parseIterator(((StringValue) filterValue).value).next();
							boolean featured = Boolean.parseBoolean(label);
							builder.featured = featured;
						} else {
							builder.featured = false;
						}
					} else if (ColumnAliases.minAliases.hasAlias(filterName.toLowerCase())) {
						// A value that is not a number, such as "" for a missing value, sets 0;
						// "2.5" sets 2.5, and a decimal field also passes its digit count into
						// stock.
						String label = filterValue != null ? filter.formatValue(filterValue) : "";
						try {
							double saleAmount = Double.parseDouble(label);
							builder.saleValue = saleAmount;
							if (filter.isDecimal()) {
								int digits = ((DecimalField) filter).getDigits();
								builder.stock = digits;
							}
						} catch (NumberFormatException ignored) {
							builder.saleValue = 0D;
						}
					} else if (ColumnAliases.maxAliases.hasAlias(filterName.toLowerCase())) {
						String label = filterValue != null ? filter.formatValue(filterValue) : "";
						try {
							double listAmount = Double.parseDouble(label);
							builder.listValue = listAmount;
							if (filter.isDecimal()) {
								int digits = ((DecimalField) filter).getDigits();
								builder.stock = digits;
							}
						} catch (NumberFormatException ignored) {
							builder.listValue = 0D;
						}
					} else if (ColumnAliases.stepAliases.hasAlias(filterName.toLowerCase())) {
						// A missing or non-numeric step falls back to 1.
						String label = filterValue != null ? filter.formatValue(filterValue) : "";
						try {
							double scale = Double.parseDouble(label);
							builder.weight = scale;
						} catch (NumberFormatException ignored) {
							builder.weight = 1D;
						}
					} else if (ColumnAliases.quantityAliases.hasAlias(filterName.toLowerCase())) {
						// Only a whole number is accepted; "" or "3.5" falls back to
						// Long.MAX_VALUE.
						String label = filterValue != null ? filter.formatValue(filterValue) : "";
						try {
							long stock = Long.parseLong(label);
							builder.validUntil = stock;
						} catch (NumberFormatException ignored) {
							builder.validUntil = Long.MAX_VALUE;
						}
					}
				}

				// build may return null, and only non-null results are kept.
				ProductPrice price = builder.build();
				if (price != null) {
					prices.add(price);
				}
			}
		}

		// Title, subtitle and description text come straight from the CartItem fields; of the
		// values computed above, only the details line reaches the row.
		vh.title.setText(item.title);

		String label = item.priceText;
		vh.subtitle.setVisibility(!TextUtils2.isNullOrEmpty(label) ? View.VISIBLE : View.GONE);
		vh.subtitle.setText(label);

		label = item.subtitle;
		vh.description.setVisibility(!TextUtils2.isNullOrEmpty(label) ? View.VISIBLE : View.GONE);
		vh.description.setText(label);

		label = item.getAmount();
		// Visibility follows getAmount, while the text comes from item.price, which may be null
		// and then gives an empty string.
		vh.priceFooter.setVisibility(!TextUtils2.isNullOrEmpty(label) ? View.VISIBLE : View.GONE);
		ProductPrice price = item.price;
		vh.priceFooter.setText(price != null ? price.salePrice.formatLabel() : "");

		vh.mrpField.setText(price != null ? price.listPrice.formatLabel() : "");
		// OR-ing the strike-through flag keeps the view's other paint flags, and repeating it on
		// rebinding has no further effect.
		vh.mrpField.setPaintFlags(vh.mrpField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		vh.mrpField.setTextColor(vh.mrpField.getResources().getColor(R.color.syncapp_text_readonly));

		label = details;
		vh.footerFields.setVisibility(!TextUtils2.isNullOrEmpty(label) ? View.VISIBLE : View.GONE);
		vh.footerFields.setText(label);

		vh.quantityView.setQtyFieldName(qtyFieldName);
		vh.quantityView.setCartMode(cartMode);
		// The stepper's limits, step and decimal count are set only when the item has a price.
		if (price != null) {
			label = price.label;
			vh.packingText.setVisibility(!TextUtils2.isNullOrEmpty(label) ? View.VISIBLE : View.GONE);
			vh.packingText.setText(label);

			vh.quantityView.setSoldOut(price.isUnlimited());
			vh.quantityView.setMinValue(price.weight);
			vh.quantityView.setMaxValue(price.priceLimit);
			vh.quantityView.setStep(price.scale);
			vh.quantityView.setDecimalCount(price.stock);
		} else {
			vh.packingText.setVisibility(View.GONE);
		}
		vh.quantityView.enableCartMode();
		vh.quantityView.setValue(item.quantity);
		// The tag ties the stepper to the item bound now, so the listener created next reads the
		// current item even after the row is recycled.
		vh.quantityView.setTag(item);

		vh.quantityView.setQuantityChangeListener(new CartQuantityListener(vh, listener));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_view_holder, parent, false);
		return new CartItemViewHolder(v);
	}
}
