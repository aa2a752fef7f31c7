package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a list of items, each one laid out through a shared item panel.
 */
public class Widget extends PageFlipView implements LogSink {
    /**
     * Maximum size in bytes of the current items (content and resources).
     * Above it, a new page replaces the items instead of being added to them.
     */
    public static int MAX_CONTENT_SIZE = 51200;
	/**
	 * The number of rows visible on a page.
	 */
	public      int      visibleRows;

	/**
	 * Denotes whether the list can be focused
	 */
	public      boolean focusEnabled = true;

	/**
	 * Denotes whether the item keys are numeric values.
	 */
	public      boolean numericItems = false;

	/**
	 * A collection containing the items this control displays.
	 */
	public      ArrayElement[]   items;

	/**
	 * The selection mode to use for this control.
	 * Can be either none, single-select or multi-select
	 */
	public      byte     selectMode;

    /**
     * When selectMode==multiSelect value greater than 0 specifies
     * the number of maximum item keys this control can track
     */
	public      short    maxSelected;

	/**
	 * A collection containing the keys representing the selected items.
	 */
	public      Hashtable         selectedKeys;

	/**
	 * The color used for rendering focused items
	 */
	public      int      focusColor;

	public      boolean  showAll;

	public      int              unusedCount;

	/**
	 * Whether the list is centered; its height is then derived
	 * from the height of a full page of rows.
	 */
	public      boolean centered;

	/**
	 * the panel used for rendering the items in a list
	 */
	public      SeparatorPanel itemPanel;
    
    /**
     * The checkbox image component found among the item panel's children, if any.
     */
    public ImageComponent checkBox = null;

	/**
	 * The select field used to display selected item (if present)
	 */
	public      SelectField      selectField;

	/**
	 * The textitem displayed when there are no items in this control.
	 * Used for displaying the "No Items" text.
	 */
	public		BaseItem			emptyLabel;

	/**
	 * The index of the first visible item.
	 */
	private			int				topIndex;

	/**
	 * An integer denoting the index of the item that's currently focused
	 */
	public	int     focusIndex;

	/**
	 * An string value specifying the key of the item.
	 * Used for "pending" setSelected invocations;
	 * The pending value is nullified when such
	 * invokation is performed.
	 */
	private			String			pendingValue;

    /**
     * Ids of the items whose images have already been requested.
     */
    public Hashtable loadedIds;

	/**
	 * Whether the last input requires refreshing the images
	 * of the visible items when the selection flag changes.
	 */
	private			boolean			inputFlag;

    private Image checkOnImage;
    private Image checkOffImage;
    
    /**
     * Resource ids currently held in the cache by this list.
     */
    private Hashtable cachedIds;

    /**
     * Index of the item marked by a touch press, or -1.
     */
    private int markIndex = -1;
    
	/**
	 * The task used for firing repeating actions in list
	 */
	private			MessageItem		repeatTask;

	/**
	 * Denotes whether the fire key is repeated while the list is focused.
	 */
	public          boolean         repeatEnabled;
    
    /**
     * Used to fetch the last toggled item when selectionMode is multiselectMode. Will not
     * be used when in SingleSelect mode.
     */
    private int lastToggled   = -1;
    
    /**
     * The key of the last toggled item.
     */
    private String lastToggledKey = null;

	/**
	 * Panels used for the "show previous" and "show more" entries.
	 */
	private         SeparatorPanel prevPanel, nextPanel;

	// text color of the "show more" and "show previous" entries
	private int selectionColor;

	/**
	 * Set when a press filled the selection up to maxSelected (PageFlipView's drag flag is its own).
	 */
	private boolean dragging;

	/**
	 * Whether the item panel draws a line of separatorColor under each row.
	 */
	public boolean showSeparator;
	public int separatorColor;
    
    /**
     * Gets the dimension of the item list in pixels
     *
     * @return  A Bounds object specifying the width and height in pixels of this itemlist
     */
    public final Bounds getDragBounds() {
        if(items != null && !isEmpty()) {
            int width = getBounds().size.maxX;
            // The row height comes from the current bounds. For example, a height of 200 with 5
            // rows and 12 items gives 12 times 40, that is 480.
            int height = items.length * (getBounds().size.maxY / visibleRows);
            return new Bounds(width, height);
        }

        return null;
    }

    /**
     * Creates a vertical list control for the given element.
     * 
     * @param e
     */
    public Widget(Component e) {
		super(e);
		scrollable = true;
        direction = 2;
		selectedKeys = new Hashtable();
		focusIndex = -1;
        focusColor = GraphicsUtils.withAlpha(highlightColor, 85);
        scrollX = scrollY = -1;
        cachedIds = new Hashtable();
        emptyLabel = new BaseItem(this);
        emptyLabel.showAll = false;
        emptyLabel.focusEnabled = true;
        emptyLabel.repeatValues = true;
        emptyLabel.offset = 0;
        emptyLabel.textStyle.kind = 2;
        emptyLabel.textStyle.target.textColor = 0xFF000000;
        emptyLabel.text = Localizer.getString("NO_ITEMS");
        this.hintText = Localizer.getString("OUT_FROM_LIST");
	}

	/**
	 * Returns the element type of this control.
	 *
	 * @return
	 */
	public final short getComponentType() {
		return 5;
	}

	/**
	 * Clears the focus and the pending selection.
	 */
	public final void reset() {
		focusIndex    = -1;
		pendingValue = null;
	}



	/**
	 * Sets the currently focused index.
	 * This call is ignored if the index
	 * is invalid or out of bounds.
	 *
	 */
	public final void setFocusIndex(int index) {
		if (items == null) {
			return;
		}
		if (index >= 0 && index < items.length) {
			focusIndex = index;
		}
	}

	/**
	 * Sets a selected key & focus
	 *
	 * @param key The key of the item within this list,
	 * which should get focused.
	 */
	public final void setSelected(String key) {
		if (items == null) {
			// Before items exist, the key is kept and applied by disposeAll.
			pendingValue = key;
			return;
		}

		int idx;
		if (key != null && (idx = indexOf(key)) != -1) {
			focusIndex = idx;
		}
	}

    public final void markCurrent() {
        markIndex = focusIndex;
    }

	/**
	 * Returns the currently selected item.
	 *
	 * @return The key associated with the currently
	 * selected item or null.
	 */
	public final String getCurrentKey() {
		return (focusIndex == -1) ? null : items[focusIndex].key;
	}

	public final void initChildren() {
        if(loadedIds == null)
            loadedIds = new Hashtable();
		updateVisible();
		super.initChildren();
	}

	public final void pauseChildren() {
		super.pauseChildren();
	}



	/**
	 * Custom content loading implementation.
	 * Each row's parts are joined into a single item stream.
	 *
	 * @param manager
	 * @return
	 */
	public final boolean refreshLayout(ContentManager manager) {
		// Parts are joined in the order of the itemPanel children. A missing part is filled from a
		// fresh instance of that child, created once per column. Any read failure drops the whole
		// row.
		Vector rows = null;
		if( (rows = manager.getRows(name)) != null ) {
			Component[] kids = itemPanel.getChildren();
			int length = kids.length;
			String[] fields = new String[length];
			for (int i = 0; i < length; i++) {
				fields[i] = kids[i].name;
			}

			Component[] emptyElements = new Component[length];
			Vector v = new Vector();
			for (int i = 0; i < rows.size(); i++) {
				ContentRow row = (ContentRow) rows.elementAt(i);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				for (int j = 0; j < length; j++) {
					SizedDataReader sdr = (SizedDataReader) row.values.get(fields[j]);
					if(sdr == null) {
						try {
							if (emptyElements[j] == null) {
								emptyElements[j] = kids[j].createNew();
							}
							sdr = emptyElements[j].createContent();
						} catch (InstantiationException ex) {
							System.out.print("At ItemListControl.loadContent() - Unable to create empty content!!!");
							ex.printStackTrace();
							UiManager.showException("Error", "At ItemListControl.loadContent() - Unable to create empty content.", ex);
						}
					}

					if (sdr != null) {
						try {
							byte[] buf = new byte[sdr.available()];
							sdr.readFully(buf);
							baos.write(buf);
						} catch (Throwable e) {
							e.printStackTrace();
							MiscUtils.closeQuietly(baos);
							baos = null;
						} finally {
							try {
								// The part stream is reset so the same row part can be read again
								// later.
								sdr.reset();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}

				if (baos != null) {
					try {
						ArrayElement e = new ArrayElement();
						e.key = row.name;
						e.content = SizedDataReader.wrap(baos.toByteArray());
						v.addElement(e);
					} catch (Throwable ex) {
						System.out.println(ex);
					} finally {
						MiscUtils.closeQuietly(baos);
					}
				}
			}


			ArrayElement[] elements = new ArrayElement[v.size()];
			v.copyInto(elements);
			items = elements;
		}

		// Always returns false, whether or not rows were found.
		return false;
	}

	/**
	 * Clearing loadedIds makes every item's images be requested again.
	 */
	public void disposeAll() {
        if(this.loadedIds != null)
            this.loadedIds.clear();

		if (itemPanel != null) {
			itemPanel.onDetach();

			if(isEmpty()) {
				items     = new ArrayElement[0];
				focusIndex = -1;
			}

			// A list read from a page brings no row count: as many rows of the row template (its
			// lowest child bottom) as its height holds, at least one. For example, 66 and 20 give 3.
			if (visibleRows == 0) {
				int rowHeight = 1;
				Component[] cells = itemPanel.getChildren();
				for (int i = 0; i < cells.length; i++) {
					rowHeight = Math.max(rowHeight, cells[i].bounds.getBottom());
				}
				visibleRows = Math.max(1, getBounds().size.maxY / rowHeight);
			}

			// calculate the size per each row
			Rect bnd = null;

			// centered: derive the height from a full page of rows
			if (centered) {
				bounds.size.maxY = 0x7FFF;
				Rect current = getBounds();
				// The raw height is first set to 0x7FFF so getBounds reports it, and whatever
				// getBounds takes off the raw height is added back, so the reported height ends up
				// exactly one panel height times visibleRows. For example, with a panel height of
				// 40 and 5 rows, the reported height becomes 200.
				bounds.size.maxY = bounds.size.maxY - current.size.maxY + itemPanel.bounds.size.maxY * visibleRows;
				bnd = getBounds();
			} else {
				bnd = getBounds();
				// For example, a height of 200 with 5 rows gives rows of 40 pixels.
				int height = (int) MiscUtils.safeDivide(bnd.size.maxY, visibleRows);
				itemPanel.bounds.size.maxY = height;
			}
			itemPanel.owner = this;
			itemPanel.offset = 0;
			itemPanel.bounds.position.col = bnd.position.col;
			itemPanel.bounds.position.row = bnd.position.row;
			itemPanel.bounds.size.maxX = bnd.size.maxX;
            
            // A list with no focus colour of its own (the constructor's default is black) takes
            // the page's, the theme's item focus colour.
            Stage win = getStage();
            if ((this.focusColor & 0xFFFFFF) == 0 && win != null && win.shadowColor != -1) {
                this.focusColor = win.shadowColor & 0xFFFFFF;
            }
            // A nonzero color with zero alpha is given alpha 85, the same alpha the constructor
            // applies to the default.
            if(this.focusColor != 0 && GraphicsUtils.wrapAlpha(this.focusColor) == 0) {
                itemPanel.overlayColor = GraphicsUtils.withAlpha(this.focusColor, 85);
                System.out.println("FocusedItemColor don't have any alpha value. chnage it from 0x" + 
                                 Integer.toHexString(focusColor) + " to " + Integer.toHexString(itemPanel.overlayColor));
            } else {
                itemPanel.overlayColor = this.focusColor;
            }

			Rect client = itemPanel.getBounds();
			Component[] kids = itemPanel.getChildren();

			if (itemPanel instanceof ComponentContainer) {
				for (int i = 0; i < kids.length; i++) {
					Component child = kids[i];
					if (child.layoutMode == 0) {
						child.offset = 0;
					}
					child.needsLayout = false;

					// clip the bounds of the children to the bounds of the panel
					if (child.bounds.getRight() > client.size.maxX) {
						child.bounds.size.maxX -= (child.bounds.getRight() - client.size.maxX);
					}
					if (child.bounds.getBottom() > client.size.maxY) {
						child.bounds.size.maxY -= (child.bounds.getBottom() - client.size.maxY);
					}
				}
			}

			// Without a pending key or current focus, a focusable list focuses its first item. A
			// key stored by setSelected before the items existed is applied here.
			if (pendingValue == null && getCurrentKey() == null &&
				focusEnabled && items != null && items.length > 0)
			{
				pendingValue = items[0].key;
			}
			if (pendingValue != null) {
				setSelected(pendingValue);
				pendingValue = null;
			}
			if (selectMode == 1) {
				maxSelected = 1;
			}
            if(super.isScrollMode()) {
                updateCache(0);
            }

			selectionColor = 0xFF000000;
			// The sentinel text uses the empty label's color. Failing that, it uses the first text
			// child with a nonzero color, and otherwise opaque black.
			if (emptyLabel == null || emptyLabel.textStyle.target.textColor == 0) {
				for (int i = 0; i < kids.length; i++) {
					if (kids[i].getComponentType() == 1  || kids[i].getComponentType() == 8){
						BaseItem label = (BaseItem) kids[i];
						if (label.textStyle.target.textColor != 0) {
							selectionColor = label.textStyle.target.textColor;
							break;
						}
					}
				}
			} else {
				selectionColor = emptyLabel.textStyle.target.textColor;
			}
            
            // check for checkbox
            checkBox = null;
            // Only the first child of type 2 named "checkbox" is used.
            for(int i = 0; i < kids.length && checkBox == null; i++) {
                if(kids[i].typeName != null && kids[i].typeName.equalsIgnoreCase("checkbox") && kids[i].getComponentType() == 2) {
                    checkBox = (ImageComponent) kids[i];
                    checkBox.showAlternate = true;
                    System.out.println("checkbox found!");
                }
            }
            
    		if (MiscUtils.isNotEmpty(items)) {
    			if (pageState.hasNext &&
                    ConnectionHost.getInstance().isAllowed(this, (short) 4)) {
    				if (nextPanel == null) {
    					nextPanel = new SeparatorPanel(this);
    					nextPanel.bounds.copyFrom(itemPanel.bounds);
    					nextPanel.overlayColor = itemPanel.overlayColor;
    					BaseItem se = new BaseItem(null);
    					se.text = Localizer.getString("SHOW_MORE");
    					se.bounds.setBounds(10, 0, itemPanel.bounds.size.maxX - 20, itemPanel.bounds.size.maxY);
    					se.textStyle.target.textColor = selectionColor;
    					se.showAll = true;
    					se.textStyle.kind = layoutDirection;
    					nextPanel.addChild(se);
    					nextPanel.disposeAll();
    				}

    				// adjust the item array
    				if (!"<#!_NEXT_ITEM_VAL_!@#>".equals(items[items.length - 1].key)) {
    					ArrayElement[] nu = new ArrayElement[items.length + 1];
    					for (int i = 0; i < items.length; i++) {
    						nu[i] = items[i];
    					}

    					// the next item
    					nu[items.length] = new ArrayElement();
    					nu[items.length].key = "<#!_NEXT_ITEM_VAL_!@#>";

    					items = nu;
    				}
    			} else {
    				if (nextPanel != null) {
    					nextPanel.onDetach();
    					nextPanel = null;
    				}
    				if ("<#!_NEXT_ITEM_VAL_!@#>".equals(items[items.length - 1].key)) {
    					ArrayElement[] nu = new ArrayElement[items.length - 1];
    					for (int i = 0; i < nu.length; i++) {
    						nu[i] = items[i];
    					}
    					items = nu;
    				}
    			}
    		}
            
            // Emptiness is checked again because removing the show-more sentinel can leave the
            // array empty.
            if(MiscUtils.isNotEmpty(items)) {
    			if (pageState.hasPrevious &&
                    ConnectionHost.getInstance().isAllowed(this, (short) 5)) {
    				if (prevPanel == null) {
    					prevPanel = new SeparatorPanel(this);
    					prevPanel.bounds.copyFrom(itemPanel.bounds);
    					prevPanel.overlayColor = itemPanel.overlayColor;
    					BaseItem se = new BaseItem(null);
    					se.text = Localizer.getString("SHOW_PREV");
    					se.bounds.setBounds(10, 0, itemPanel.bounds.size.maxX - 20, itemPanel.bounds.size.maxY);
    					se.textStyle.target.textColor = selectionColor;
    					se.showAll = true;
    					se.textStyle.kind = layoutDirection;
    					prevPanel.addChild(se);
    					prevPanel.disposeAll();
    				}

    				// adjust the item array
    				if (!"<#!_PREV_ITEM_VAL_!@#>".equals(items[0].key)) {
    					ArrayElement[] nu = new ArrayElement[items.length + 1];
    					for (int i = 0; i < items.length; i++) {
    						nu[i + 1] = items[i];
    					}

    					// the previous item
    					nu[0] = new ArrayElement();
    					nu[0].key = "<#!_PREV_ITEM_VAL_!@#>";

    					items = nu;
    				}
    			} else {
    				if (prevPanel != null) {
    					prevPanel.onDetach();
    					prevPanel = null;
    				}
    				if ("<#!_PREV_ITEM_VAL_!@#>".equals(items[0].key)) {
    					ArrayElement[] nu = new ArrayElement[items.length - 1];
    					for (int i = 0; i < nu.length; i++) {
    						nu[i] = items[i + 1];
    					}
    					items = nu;
    				}
    			}
    		}
            
            // finally, layout is required if we're paging.
            layoutVisible();
		}

        Stage win = getStage();
        if(win != null && win.isInteractive()) {
            emptyLabel.text = Localizer.getString("LOADING_ITEMS");
        }
        
        // The label shows only with no items and non-empty text. It is capped to the control
        // height and centred vertically. For example, heights of 200 and 30 give y 85.
        emptyLabel.visible = MiscUtils.isEmpty(items) && !MiscUtils.isNullOrEmpty(emptyLabel.text);
        if(emptyLabel.visible) {
            Rect bnd = getBounds();
            emptyLabel.bounds.size.maxX = bnd.size.maxX;
            emptyLabel.disposeAll();
            if(emptyLabel.bounds.size.maxY > bnd.size.maxY)
                emptyLabel.bounds.size.maxY = bnd.size.maxY;
            emptyLabel.bounds.position.row = bnd.size.maxY / 2 - emptyLabel.bounds.size.maxY / 2;
        }
        
		repeatEnabled = numericItems || selectMode != 0 || 
                        ConnectionHost.getInstance().isAllowed(this, (short) 1);

		super.disposeAll();
	}

	public void onDetach() {
		super.onDetach();
		if (itemPanel != null) {
			itemPanel.onDetach();
		}
        this.releaseCache();
        this.repeatTask = null;
	}

    
    /**
     * Returns whether the control is empty; a single item counts
     * as empty when its laid out panel is empty.
     */
    public final boolean isEmpty() {
        boolean empty = super.isEmpty();
        
        // A single item counts as empty only if its content, loaded into the panel, leaves the
        // panel empty. The stream is reset afterwards.
        if(empty && !MiscUtils.isEmpty(this.items)) {
            if(this.items.length > 1) {
                empty = false;
            } else if(this.itemPanel != null) {
                ArrayElement e = this.items[0];
                int len = 0;
                if(e.content != null) {
                    len = MiscUtils.availableBytes(e.content);
                }
                
                if(len > 0) {
                    try {
                        this.itemPanel.loadFromStream(e.content);
                        empty = this.itemPanel.isEmpty();
                    } catch(Throwable t) {
                        t.printStackTrace();
                    } finally {
                        try {
                            e.content.reset();
                        } catch(IOException ioe) {}
                    }
                }
            }
        }
        
        return empty;
    }
	/**
	 * Collects the resource keys into a hashtable, those of the saved pages' items too
	 *
	 * @param hash Hashtable that collects the keys
	 */
	public final void collectResourceKeys(Hashtable hash) {
		super.collectResourceKeys(hash);

		// the items of the pages read before...
		ActionHandler handler = ActionHandler.getInstance();
		if (pageList != null) {
			for (int i = 0; i < pageList.size(); i++) {
				SavedPage page = (SavedPage) pageList.elementAt(i);
				try {
					ArrayElement[] items = handler.loadItems(page.stream);
					collectItemResourceKeys(items, hash, 0, items.length);
				} catch (IOException e) {
                    e.printStackTrace();
				}
				try {
					page.stream.reset();
				} catch (IOException e) { }
			}
		}
		if(items != null) {
			collectItemResourceKeys(items, hash, 0, items.length);
		}
	}

	/**
	 * Renders the representation of the data contents in this control.
	 *
	 * @param c Graphics to use for rendering
	 * @param screenX
	 * @param screenY
	 */

	public final void paint(Graphics c, int screenX, int screenY) {
		// renders the background image of this panel
		super.paintBackground(c, true);
        
        if(itemPanel != null && items != null) {
            // mark as high priority
            int priority = Thread.currentThread().getPriority();
            // The thread priority is raised only for the item loop and then restored to its
            // earlier value.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            int i = 0;
            if(super.isScrollMode()) {
                for (i = 0; i < items.length; i++) {
                    paintItem(c, i, 0, i * itemPanel.bounds.size.maxY, i == markIndex);
                }
            } else { // else paging...
                // Rows from topIndex to topIndex+visibleRows-1 are painted at (i - topIndex) times
                // the row height. For example, with topIndex 10 and height 40, row 12 is painted
                // at 80. The focused row is skipped here and painted last, over the others.
                for (i = topIndex; i < topIndex + visibleRows; i++) {
                    if (i >= items.length) {
                        break;
                    }

                    if(i != focusIndex)
                        paintItem(c, i, 0, (i - topIndex) * itemPanel.bounds.size.maxY, false);
                }

                // make sure the focused item is still visible
                if (focusIndex >= topIndex && focusIndex < topIndex + visibleRows) {
                    // The panel position is shifted by the control's position after painting.
                    // paintItem sets the position again each time it uses itemPanel.
                    if(isFlipping() && (animationsDisabled || !UiManager.isTouchMode())) {
                        paintItem(c, focusIndex, 0, (focusIndex - topIndex) * itemPanel.bounds.size.maxY, drawEnabled);
						Rect element = getBounds();
						itemPanel.bounds.position.col += element.position.col;
						itemPanel.bounds.position.row += element.position.row;
                    } else {
                        paintItem(c, focusIndex, 0, (focusIndex - topIndex) * itemPanel.bounds.size.maxY, false);
                    }
                }
            }
			Thread.currentThread().setPriority(priority);
        }
        

		// paint the empty label (with background, preferably); the background is not filled
		// again here, as that would cover the rows painted above.
        emptyLabel.paintContent(c, emptyLabel.bounds.position.col, emptyLabel.bounds.position.row, emptyLabel.bounds.size.maxX, emptyLabel.bounds.size.maxY, true);
	}

	/**
	 * Renders a specific item into the graphics supplied, clipped by the
	 * bounds defined by x, y, width & height...
	 *
	 * @param c Graphics to use for renderings
	 * @param item Index of the item to render
	 * @param col The starting X position of the item being rendered IN the graphics
	 * @param y The starting Y position of the item being rendered IN the graphics
	 */
	public final void paintItem(Graphics c, int item, int col, int y, boolean focused) {
		if (item < 0 || item >= items.length || items[item] == null) {
			return;
		}


		ArrayElement tr = items[item];
		// render the item itself
		SeparatorPanel r = this.itemPanel;

        // The sentinels are only ever inserted first or last, so only those positions are checked.
        if(item == 0 || item + 1 == items.length) {
            if(tr != null && tr.key != null && tr.key.equals("<#!_NEXT_ITEM_VAL_!@#>")) {
                r = nextPanel;
            } else if(tr != null && tr.key != null && tr.key.equals("<#!_PREV_ITEM_VAL_!@#>")) {
                r = prevPanel;
            }
        }
        
        r.bounds.position.col = col;
        r.bounds.position.row = y;

        // clip any item that does not intersect with the screen bounds
        if(Rect.intersectCoords(c.getClipX() + 1, c.getClipY() + 1, c.getClipWidth() - 3, c.getClipHeight() - 3,
            r.bounds.position.col, r.bounds.position.row, r.bounds.size.maxX, r.bounds.size.maxY, null) == false)
        {
        	return;
        }
        
        r.overlayActive = focused;
        int len = 0;
        
        if(tr.content != null)
            len = MiscUtils.availableBytes(tr.content);

        // The content is loaded into the shared panel on every paint, and the stream is reset in
        // finally so the next paint or lookup can read it again.
        if(len > 0) {
            try {
                r.loadFromStream(tr.content);
                r.disposeAll();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError ofm) {
                ofm.printStackTrace();
                Logger.getInstance().log((byte) 1, (short) 1000, null, 34);
                Dialog.showResult(Localizer.getString("OUT_OF_MEMORY"), Localizer.getString("UNABLE_TO_SET_ITEM_LIST_CONTENT_MSG"), (byte) 4);
            } finally {
               try {
                   tr.content.reset();
               } catch (IOException e) { }
            }
        }

        setPanelActive(focused);
            
		// Checkbox state is drawn only for selectable rows that are not a sentinel.
		boolean wrapping = selectMode != 0 && r != nextPanel && r != prevPanel;

        boolean selected = false;
        if(wrapping) {
            /**
             * The key that will be used when selecting the item.
             */
            String k = rowKey(tr.key, item);

            selected = selectedKeys.containsKey(k);
            
            if(checkBox != null)
                checkBox.setSelected(selected);
        }


		// paint the item defined by the index
		r.paintOverlay(c, r.bounds.position.col, r.bounds.position.row, r.bounds.size.maxX, r.bounds.size.maxY, true);
		r.paintForeground(c, r.bounds.position.col, r.bounds.position.row, r.bounds.size.maxX, r.bounds.size.maxY, true);
		r.paintContent(c, r.bounds.position.col, r.bounds.position.row, r.bounds.size.maxX, r.bounds.size.maxY, true);
		r.paintFrame(c, r.bounds.position.col, r.bounds.position.row, r.bounds.size.maxX, r.bounds.size.maxY);
		paintItemsOverlay(item, c, r.bounds.position.col, r.bounds.position.row, r.bounds.size.maxX);
		
		// detach the item panel if it is not focused
		if (focused == false && r == itemPanel) {
			r.onDetach();
		}

		// paint the "selected" image as the design might contain an empty spcae for the image
		if (wrapping && checkBox == null) {
			// Fallback images are loaded once and kept. Without an image, a 10 by 10 rectangle
			// marks a selected row only. x is 4 for layoutDirection 1; otherwise it is the right edge
			// minus the width minus 4. For example, a right edge of 240 and a width of 16 give
			// 220.
			if (checkOnImage == null) {
				checkOnImage = ImageCache.load("/checkbox_on.png", true);
			}
			if (checkOffImage == null) {
				checkOffImage = ImageCache.load("/checkbox_off.png", true);
			}
			Image selectedImage = (selected) ? checkOnImage : checkOffImage;
			int imageWidth = selectedImage == null ? 10 : selectedImage.getWidth();
			int imageHeight = selectedImage == null ? 10 : selectedImage.getHeight();

            // get the proper image position
			int x = layoutDirection == 1 ? 4 : r.bounds.getRight() - (imageWidth + 4);
            if (selectedImage != null) {
                c.drawImage(selectedImage, x, r.bounds.position.row + (r.bounds.size.maxY / 2), Graphics.VCENTER | Graphics.LEFT);
            } else {
                if (selected) {
                    c.drawRect(x, r.bounds.getCenterY() - (imageHeight / 2), imageWidth, imageHeight);
                }
            }
		}
	}

	/**
	 * Handles user-initiated events for this control.
	 *
	 * @param type
	 * @param keyCode
	 * @return
	 */
	public boolean handleNavigation(byte type, byte keyCode) {
        inputFlag = type == 2;
		boolean processed = turning;
        if(type == 0 && keyCode == 5 && 
            isFlipping() == false)
        {
            ConnectionHost.getInstance().removeListener(this);
            dragging = false;
        }
        if (isFlipping() && processed == false && focusEnabled && type == 0) {
			switch (keyCode) {
				case 1:
					// Single steps cycle across pages only in direction 2. Keys 3 and 4 page only
					// in direction 1.
					processed = moveFocus(-1, direction == 2);
					break;
				case 2:
					processed = moveFocus(1, direction == 2);
					break;
				case 3:
					if (direction == 1) {
						processed = moveFocus(-visibleRows, true);
					}
					break;
				case 4:
					if (direction == 1) {
						processed = moveFocus(visibleRows, true);
					}
					break;
				case 5: {
                    int focused = focusIndex;
                    String key = getCurrentKey();
                    
					if (key != null && key.equals("<#!_NEXT_ITEM_VAL_!@#>")) {
                        dragging = false;
						lockForward();
						processed = true;
					} else if (key != null && key.equals("<#!_PREV_ITEM_VAL_!@#>")) {
                        dragging = false;
						lockBackward();
						processed = true;
                    } else {
                        // With no focused row (a touch press clears it) nothing is toggled.
                        if (selectMode != 0 && focused != -1) {
                            // The same key that paintItem and toggleKey use, so selection and
                            // drawing agree.
                            String value = rowKey(key, focused);

                            boolean keyAdded = false;
                            // Keys are stored mapped to themselves, so contains on values matches
                            // a key lookup.
                            if(selectedKeys.contains(value) == false) {
                                selectedKeys.put(value, value);
                                // Once the selection grows past maxSelected, the previously
                                // toggled key is dropped. In single-select mode, where maxSelected
                                // is 1, selecting B while A is selected leaves only B.
                                if(maxSelected != 0 && selectedKeys.size() > maxSelected && lastToggled != -1 && lastToggledKey != null) {
                                    selectedKeys.remove(lastToggledKey);
                                }
                                keyAdded = true;
                                lastToggled = focused;
                                lastToggledKey = value;
                            } else {
                                selectedKeys.remove(value);
                            }
                            
                            // The row of the dropped or previous key is redrawn as well as the
                            // toggled one.
                            if(lastToggledKey != null && lastToggledKey.equals(value) == false) {
                                toggleKey(lastToggledKey);
                            }
                            toggleKey(value);
                            
                            // dragging is set only when this press added a key and the selection
                            // reached exactly maxSelected.
                            if(maxSelected != 0 && selectedKeys.size() == maxSelected && keyAdded) {
                                dragging = true;
                            } else {
                                dragging = false;
                            }
                       } else {
                            // Flagged items fire event 11 instead of being selected.
                            if(focused != -1 && items[focused].flagged) {
                                ConnectionHost.getInstance().notifyEvent(this, (short) 11);
                                dragging = false;
                            } else {
                                if (selectField != null) {
                                    selectField.setSelected(key);
                                }
                                // A numeric key is taken as a page number to load. A key that does
                                // not parse is caught and ignored.
                                if (numericItems && key != null) {
                                    try {
                                        Integer value = Integer.valueOf(key);
                                        Stage win = getStage();
                                        if (win != null) {
                                            UiManager.getInstance().navigate(win.mapX, value.intValue(), Style.createSolid(), false, null);
                                            dragging = false;
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

						processed = true;
					}
					break;
				}
			}
        }
		if (processed == false) {
			processed = super.handleNavigation(type, keyCode);
            if(processed == false && type == 1)
                updateVisible();
		}

		// "forward" the processing to the select field, if any
		if (selectField != null) {
			// The select field always sees the event, along with whether it was already handled.
			processed |= selectField.handleEvent(type, keyCode, processed);
		}
		return processed;
	}

    public final boolean handlePointerPressed(byte flags, int x, int y) {
        if(markIndex != -1) {
            int index = markIndex;
            markIndex = -1;
            redrawItem(index);
        }
        return super.handlePointerPressed(flags, x, y);
    }
    
    public final boolean handleTouch(byte flags, int x, int y) {
        inputFlag = true;
        boolean processed = turning;
        // A release goes to the rows first, so that it chooses the row under it.
        if(processed == false && flags != 2)
            processed = super.handleTouch(flags, x, y);
        if(isFlipping() && processed == false && focusEnabled)
        {
            if(flags == 0 || flags == 2) {
    			Rect bounds = getBounds();
                int rowX = x - bounds.position.col;
                int rowY = y - bounds.position.row;
                if(bounds.size.isInBounds(rowX, rowY)) {
                    int index = itemIndexAt(rowY);
                    if(flags == 0) {
                        // Only rows whose state changed are redrawn, and none is redrawn twice.
                        int tmpFocusIndex = focusIndex;
                        int tmpMarkIndex = markIndex;
                        focusIndex = -1;
                        markIndex = index;
                        
                        if(tmpFocusIndex != -1 && tmpFocusIndex != index) {
                            redrawItem(tmpFocusIndex);
                            System.out.println("cleanning old focus: " + tmpFocusIndex);
                        }
                        if(tmpMarkIndex != -1 && tmpMarkIndex != tmpFocusIndex && tmpMarkIndex != index) {
                            redrawItem(tmpMarkIndex);
                            System.out.println("cleanning old mark: " + tmpMarkIndex);
                        }
                        if(tmpFocusIndex != index && tmpMarkIndex != index) {
                            System.out.println("setting new mark: " + index);
                            redrawItem(index);
                        }
                    } else if(flags == 2 && index != -1) {
                        // Releasing on a row focuses it and chooses it, as the select key does.
                        markIndex = -1;
                        focusIndex = index;
                        UiManager.getInstance().setCurrentMode(1);
                        repaintNow();
                        performAction();
                    }
                    processed = flags == 0 || index != -1;
                }
            }
        }
        if(processed == false && flags == 2)
            processed = super.handleTouch(flags, x, y);
        
        return processed;
    }
    
    private int contentSize(ArrayElement[] items) {
        int len = 0;
        if(MiscUtils.isNotEmpty(items)) {
            ResourceCache cache = UiManager.getInstance().getResourceCache();
            int contentSize = 0;
            int resourceSize = 0;

            for(int i = 0; i < items.length; i++) {
                if(items[i].content != null) {
                    contentSize += MiscUtils.availableBytes(items[i].content);
                }
            }
            
            // count taken resources
            Hashtable hashtable = new Hashtable();
            collectItemResourceKeys(items, hashtable, 0, items.length);
            if(hashtable.isEmpty() == false) {
                for(Enumeration en = hashtable.elements(); en.hasMoreElements(); ) {
                    Integer id = (Integer)en.nextElement();
                    resourceSize += cache.getResourceSize(id);
                }
            }
            
            len = contentSize + resourceSize;
            System.out.println("contentSize(" + (contentSize / 1024) + "Kb), resourcesSize(" + (resourceSize / 1024) + "Kb) = " + (len / 1024) + "Kb");
        }
        return len;
    }
	/**
	 * Loads the items of a page stream, replacing the current items
	 * or appending or prepending them.
	 *
	 * @param src A DataReader containing the items
	 * @return true if the items were appended or prepended
	 */
	public final boolean onLoadPage(SizedDataReader src, byte where) throws IOException {
		boolean more = false;
		super.onLoadPage(src, where);
		ArrayElement[] items = ActionHandler.getInstance().loadItems(src);
		int offset = 0, length = this.items != null ? this.items.length : 0;
        
        // Appending or prepending is allowed only while the current items, content bytes plus
        // their cached resources, stay within MAX_CONTENT_SIZE. For example, 30 KB of content plus
        // 25 KB of resources exceeds 51200 bytes, so the page replaces the items instead.
        if(where != 0) {
            int len = contentSize(this.items);
            System.out.println("currentItemsSize: " + (len / 1024) + "Kb");
            if(len > MAX_CONTENT_SIZE) {
                System.out.println("Over then: " + (MAX_CONTENT_SIZE / 1024) + "Kb. Not appending new size.");
                where = 0;
            }
        }
        
		if (where == 2) {
			// The kept range stops before the trailing show-more sentinel, so the new items follow
			// the real items.
			if (length > 0 && "<#!_NEXT_ITEM_VAL_!@#>".equals(this.items[this.items.length - 1].key)) {
				length--;
			}
			this.items = (ArrayElement[]) MiscUtils.spliceArrays(this.items, 0, length, items, true);
			more = true;
		} else if (where == 1) {
			// A leading show-previous sentinel is skipped by starting the kept range at 1.
			if (length > 0 && "<#!_PREV_ITEM_VAL_!@#>".equals(this.items[0].key)) {
				offset = 1;
				length--;
			}
			this.items = (ArrayElement[]) MiscUtils.spliceArrays(this.items, offset, length, items, false);
			more = true;
		} else {
            // if we have items and now we're substituting them, clean up the cached resources
            if(MiscUtils.isNotEmpty(this.items)) {
                // Resources collected from the old items, merged with mergeExcludingKeys against
                // those of the new items, are removed from the cache. When there are no new items,
                // every old resource is removed.
                Hashtable oldHash = new Hashtable();
                collectItemResourceKeys(this.items, oldHash, 0, this.items.length);
                
                Hashtable newHash = null;
                if(MiscUtils.isNotEmpty(items)) {
                    newHash = new Hashtable();
                    collectItemResourceKeys(items, newHash, 0, items.length);
                    newHash = MiscUtils.mergeExcludingKeys(oldHash, newHash, null);
                } else {
                    newHash = oldHash;
                }
                
                UiManager.getInstance().getResourceCache().removeResources(newHash);
            }
            
			this.items      = items;
			this.scrollOffset.col = 0;
			this.scrollOffset.row = 0;
			this.topIndex = 0;
		}

		// reset the focus when the content was replaced
		if (focusIndex != -1 && where == 0) {
			focusIndex = 0;
			if (focusIndex >= this.items.length) {
				focusIndex = this.items.length - 1;
			}
			layoutVisible();
		}

		markIndex   = -1;
        updateCache(topIndex);
		return more;
	}

	/**
	 * Writes the internal state of this list view
	 * so that restoring it later is easy.
	 *
	 * @param dw A PrefixedDataWriter to use for the writeout
	 * @throws IOException in case of IO-failure
	 */
	public final void writeOwnState(PrefixedDataWriter dw) throws IOException {
		// dump the selected keys
		String[] keys = getSelectedKeys(true);
		// The layout is a short count followed by the keys, which readOwnState reads in the same
		// order. The focused key is included.
		dw.writeShort(keys.length);
		for (int i = 0; i < keys.length; i++) {
			dw.writeString(keys[i]);
		}
	}

	/**
	 * Loads the internal state of this list view
	 *
	 * @param sr A DataReader to use when getting back
	 * the serialized information.
	 * @throws IOException in case of IO-failure
	 */
	public final void readOwnState(SizedDataReader sr) throws IOException {
		// first, clear the existing selected keys
		selectedKeys.clear();

		short length = sr.readShort();
		for (int k = 0; k < length; k++) {
			String key = sr.readString();
			selectedKeys.put(key, key);
		}
	}

	/**
     * @param focused adds focused value if requested.
	 * @return A String[] containing the values of
	 * all selected items; empty if no items are selected.
	 */
	public final String[] getSelectedKeys(boolean focused) {
        boolean add = false;
        String[] keys = null;
        String focusKey = null;
        int length = selectedKeys.size();
        // The focused key is appended last only when it is not already selected. The other keys
        // follow the Hashtable enumeration order.
        if(focused && (focusKey = getCurrentKey()) != null) {
            add = selectedKeys.containsKey(focusKey) == false;
            if(add)
                length++;
            else
                focusKey = null;
        }
        keys = new String[length];
        int i = 0;
		for (Enumeration e = selectedKeys.elements(); e.hasMoreElements(); i++) {
			keys[i] = (String) e.nextElement();
		}
        if(focusKey != null)
            keys[i] = focusKey;
        
		return keys;
	}

	/**
	 * Helper method to set the visible rows based on focus
	 */
	public final void layoutVisible() {
		if (super.isScrollMode() == false) {
			if( focusIndex != -1 && visibleRows != 0) {
				// topIndex is the focus rounded down to a page start. For example, focus 13 with 5
				// rows gives 10.
				topIndex = focusIndex - (focusIndex % visibleRows);
			} else {
				if( visibleRows == 0 )
					System.out.println("Err: mNumOfVisibleRows didn't set with a valid number, it's zero.");
			}
		}
	}

	private static String dummyKey(int index) {
		return "dummy_idx_" + index;
	}

	/**
	 * The key a row is selected and drawn by: a null, empty or "null" key is replaced by the row's
	 * dummy key.
	 */
	private static String rowKey(String key, int index) {
		return MiscUtils.isEmpty(key) || key.equals("null") ? dummyKey(index) : key;
	}

	/**
	 * Moves the focus by the given amount of items.
	 * The affected items are redrawn when the focus stays on the same page.
	 *
	 * @param amount number of items to move by
	 * @param cycle whether to move the focus even onto another page
	 * @return true if focus moved within the page
	 */
	private boolean moveFocus(int amount, boolean cycle) {
		if (visibleRows <= 0 || focusIndex == -1) {
            return false;
        }
        int focused = focusIndex;
        int moved = focused + amount;

		// Moving past either end wraps when loopEnabled is set and clamps otherwise.
		if (moved < 0) {
			moved = loopEnabled ? items.length - 1 : 0;
		}
		if (moved >= items.length) {
			moved = loopEnabled ? 0 : items.length - 1;
		}
        
        // do not perform focus change
        if(moved == focused)
            return false;
        
        int oldFocus = -1;
        // valid means the old and new index fall on the same page. For example, with 5 rows,
        // moving from 4 to 5 crosses from page 0 to page 1. With cycle set the focus still moves,
        // but nothing is redrawn and false lets handleNavigation fall through to super.handleNavigation.
        boolean valid = focused / visibleRows == moved / visibleRows;
        if(valid || cycle) {
            oldFocus = focusIndex;
            focusIndex = moved;
        }
        if(valid) {
            redrawItem(oldFocus);
            redrawItem(focusIndex);
        }
		return valid;
	}

	/**
     * Finds an item associated with supplied key.
	 * @return The index of the item that matches the key provided or -1
	 */
	public final int indexOf(String key) {
        int index = -1;
		if (key != null && items != null) {
            for (int i = 0; i < items.length && index == -1; i++) {
                String itemKey = items[i].key;
                if (itemKey == key || MiscUtils.equalsNullSafe(itemKey, key, false)) {
                    index = i;
                }
            }
		}
        
        return index;
	}

	/**
	 * Helper method for finding whether there's a previous page
	 */
	public final boolean hasPrevPage() {
		return topIndex - visibleRows >= 0;
	}

	/**
	 * Helper method for finding whether there's a next page
	 */
	public final boolean hasNextPage() {
		return topIndex + visibleRows < (items != null ? items.length : 0);
	}

	/**
	 * Helper method for showing the previous page
	 */
	public final void showPrevPage() {
		if (items == null || items.length <= 0) {
			return;
		}

		this.topIndex -= this.visibleRows;
		if (this.topIndex < 0) {
			// Going back from the first page wraps to the start of the last page. For example, 23
			// items and 5 rows give 20. An off-page focus moves to that page's last row.
			this.topIndex = (((this.items.length - 1) / this.visibleRows) * this.visibleRows);
		}
		if (this.focusIndex != -1 && (this.focusIndex < this.topIndex ||
            this.focusIndex > this.topIndex + this.visibleRows - 1))
        {
			this.focusIndex = Math.min(this.topIndex + this.visibleRows, this.items.length) - 1;
		}
        
        updateCache(this.topIndex);
	}

	/**
	 * Helper method for showing the next page
	 */
	public final void showNextPage() {
		if (items == null || items.length <= 0) {
			return;
		}

		this.topIndex += this.visibleRows;
		// Going past the end wraps to 0, and an off-page focus moves to the page's first row.
		if (this.topIndex >= this.items.length) {
			this.topIndex = 0;
		}
		if (this.focusIndex != -1 && (this.focusIndex < this.topIndex ||
            this.focusIndex > this.topIndex + this.visibleRows - 1))
		{
			this.focusIndex = this.topIndex;
		}
        
        updateCache(this.topIndex);
	}

    
	/**
	 * Attempts to restore a previously stored focus element
	 *
	 * @param point A Point representing the focus
	 */
	public final void setScroll(Point point) {
		topIndex = 0;
		if (items != null && items.length > 0) {
			if (direction == 2) {
				// The pixel row is turned into a row index and rounded down to a page start. For
				// example, 530 divided by 40 gives 13, which becomes 10 with 5 rows.
				topIndex = (point.row / this.itemPanel.bounds.size.maxY) / this.visibleRows * this.visibleRows;
			} else if (direction == 1) {
				topIndex = point.col / this.itemPanel.bounds.size.maxX;
			}
			focusIndex = topIndex;
		}
	}

	/**
	 * Resets the focus index.
	 */
	public final void onScrollSettled() {
		topIndex = 0;
		if (focusIndex != -1) {
			focusIndex = 0;
		}
	}

	/**
	 * Returns the index of current page (i.e. 0..N-1).
	 *
	 * @return An integer representing the index of the current page.
	 */
	public final int getCurrentPage() {
		return topIndex / visibleRows;
	}

	/**
	 * Returns whether this item list supports user interaction at this time
	 */
	public final boolean isInteractive() {
		return isFlipping() && focusIndex != -1;
	}

	/**
	 * Returns whether this item list has enough items to scroll-flip...
	 */
	public final boolean canFlip() {
		return items != null && items.length > 0 && visibleRows > 0;
	}

	/**
	 * Hook for painting extra content over an item; does nothing by default.
	 *
	 * @param index the index of the item
	 * @param c the graphics to paint on
	 */
	public void paintItemsOverlay(int index, Graphics c, int left, int top, int width) {}

    public final boolean updateAutoFlip() {
        boolean scroll = super.updateAutoFlip();

        if(canAutoFlip()) {
            if(active) {
                onPause();

            } else {
                onResume();
                releaseCache();
            }
        }
        
        return scroll;
    }

	public final void onResume() {
		super.onResume();
		if (itemPanel != null && itemPanel.active) {
			itemPanel.onResume();
		}
	}

	public final void onPause() {
		// The item panel is paused before this control and resumed or started after it. This is
		// done only while the panel is active.
		if (itemPanel != null && itemPanel.active) {
			itemPanel.onPause();
		}
		super.onPause();
	}

	public final void onStart() {
		super.onStart();
		if (itemPanel != null && itemPanel.active) {
			itemPanel.onStart();
		}
	}

	public final void onStop() {
		super.onStop();
		if (itemPanel != null && itemPanel.active) {
			itemPanel.onStop();
		}
	}

	/**
	 * Redraws the visible items whose key matches the given key.
	 *
	 * @param key The key of the items to redraw
	 */
    private void toggleKey(String key) {
        // Rows with an empty or "null" key are compared through their dummy key. The scan stops
        // at focusIndex + visibleRows.
        int i = topIndex;
        while(i < items.length && i < focusIndex + visibleRows) {
            String resKey = rowKey(items[i].key, i);
            if(resKey.equals(key)) {
                redrawItem(i);
            }
            i++;
        }
    }
    
    private void redrawItem(int i) {
        int ox = getLeft();
        int oy = getTop();
        Rect bnd;
        
        bnd = getBounds();
        bnd.position.col += ox;
        bnd.position.row += oy;
        // The row rectangle is offset by (i - topIndex) row heights and the scroll offset, then
        // intersected with the control's bounds before it is invalidated.
        bnd.position.row += (i - this.topIndex) * itemPanel.bounds.size.maxY;
        bnd.size.maxY = itemPanel.bounds.size.maxY;
        bnd.position.col += scrollOffset.col;
        bnd.position.row += scrollOffset.row;
        
        Rect area = getBounds();
        area.position.col += ox;
        area.position.row += oy;
        Rect clip = new Rect();
        Rect.intersect(area, bnd, clip);
        if(owner != null) {
            owner.invalidate(false, clip, false);
        }
        invalidate(true, clip, true);
    }
    
    private int itemIndexAt(int y) {
        int index = -1;
        int d;
        // A negative scroll offset is added back before dividing. For example, y 95 with height 40
        // and topIndex 10 gives 12. Past the last item the result is -1.
        if(scrollOffset.row < 0) {
            y += Math.abs(scrollOffset.row);
        }

        if((d = topIndex + (y / itemPanel.bounds.size.maxY)) < items.length)
            index = d;
        
        return index;
    }
    
    private void setPanelActive(boolean active) {
        // Acts only on a change, so children are refocused once per transition.
        if(itemPanel != null && itemPanel.active != active) {
            itemPanel.active = active;
            itemPanel.updateAutoFlip();
            if(itemPanel instanceof ComponentContainer) {
                Component[] children = itemPanel.getChildren();
                // Rows are set up inside a paint, which holds the draw lock: the flag is set
                // without the repaint that setFocused asks for.
                for(int i = 0; i < children.length; i++) {
                    children[i].focused = active;
                }
            }
        }
    }

	public final void onShowChildren() {
		super.onShowChildren();
        
        if(isFlipping()) {
            if (focusEnabled) {
                // An off-page focus is moved to the top row.
                if((animationsDisabled || !UiManager.isTouchMode()) && (focusIndex < topIndex || focusIndex >= topIndex + visibleRows)) {
                    focusIndex = topIndex;
                }
                if(items != null) {
                    updateCache(topIndex);
                }

    			if (focusEnabled && repeatEnabled) {
    				repeatTask = createCommand(repeatTask, (byte) 2, (byte) 2, null);
    			}
            } else {
                setPanelActive(false);
                removeItem(this.repeatTask);
            }
        }
	}
    
    private void updateCache(int topRow) {
        // clear old items from cache
        Hashtable hashtable = new Hashtable();
        // The window covers every item in scroll mode. When paging, it covers the previous,
        // current and next page. For example, with topRow 10 and 5 rows, that is items 5 to 19.
        if(super.isScrollMode()) {
            collectItemResourceKeys(items, hashtable, 0, items.length);
        } else {
            if(topRow - visibleRows >= 0) // has previous page
                collectItemResourceKeys(items, hashtable, topRow - visibleRows, visibleRows);
        
            collectItemResourceKeys(items, hashtable, topRow, visibleRows);

            if(topRow + visibleRows < items.length) // has next page
                collectItemResourceKeys(items, hashtable, topRow + visibleRows, visibleRows);
        }
        
        for(Enumeration en = cachedIds.keys(); en.hasMoreElements(); ) {
            Integer id = (Integer)en.nextElement();
            if(hashtable.contains(id) == false) {
                cachedIds.remove(id);
                UiManager.getInstance().releaseImage(id);
            }
        }
        
        // add new items to cache
        for(Enumeration en = hashtable.keys(); en.hasMoreElements(); ) {
            Integer id = (Integer)en.nextElement();
            if(cachedIds.contains(id) == false) {
                cachedIds.put(id, id);
                UiManager.getInstance().retainImage(id);
            }
        }
    }
    
    private void releaseCache() {
        if(cachedIds.isEmpty() == false) {
            for(Enumeration en = cachedIds.keys(); en.hasMoreElements(); ) {
                UiManager.getInstance().releaseImage((Integer)en.nextElement());
            }
            cachedIds.clear();
        }
    }
    
    
    /**
     * Nothing is painted here. Each item in offset..offset+length, clamped to the array end, is
     * loaded into the shared itemPanel and its collectResourceKeys receives the table. The stream is
     * reset afterwards so it can be read again. This overwrites whatever the panel held before.
     */
    public final void collectItemResourceKeys(ArrayElement[] items, Hashtable hashtable, int offset, int length) {
        // A list being read has no row template yet (its children follow its own part).
        if(items == null || itemPanel == null) {
            return;
        }
        for(int i = offset; i - offset < length && i < items.length; i++) {
            if(items[i].content != null) {
                try {
                    this.itemPanel.loadFromStream(items[i].content);
                    this.itemPanel.collectResourceKeys(hashtable);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        items[i].content.reset();
                    } catch (IOException e) { }
                }
            }
        }
    }
    
    public void log(String url, byte data[], Throwable t, Object oid)
    {
        int itemId = (((Integer)oid).intValue());
        if(t != null)
        {
            System.out.println("Unable to prefatch image from: " + url);
            System.out.println(t.toString());
            UiManager.showException("OTF Error", "Unable to fetch image for item list from url: " + url + "\r\n" + url, t);
            // On a failed fetch, placeholder bytes are cached under the url instead.
            data = UiManager.getPlaceholderBytes();
        }
        if(data != null)
        {
            UiManager.getInstance().getResourceCache().putResource(url, data);
            
            int pageIndex;
            if((pageIndex = itemId - getPageIndex()) >= topIndex && pageIndex < topIndex + visibleRows)
            {
                // This waits in 100 ms steps until a page turn ends. The id is the page base plus
                // the item index, so subtracting getPageIndex gives the row compared with the
                // visible page.
                while(turning) {MiscUtils.sleepMillis(100);}
                if(turning == false)
                {
                    Stage win = getStage();
                    if(win == null || (win.suspended && win.isReady() == false)) {
                        UiManager.addFilter(new IndexFilter() {
                            private final int index;
                            private final Widget widget;
                            
                            {
                                widget = Widget.this;
                                index = pageIndex;
                            }
                            
                            public final boolean accept(int type) {
                                widget.redrawItem(index);
                                return false;
                            }
                        });
                    }
                }
            }
        }
        else if(t == null)
            loadedIds.remove(oid);
    }
    
    public final void setSelectedFlag(boolean selected) {
        super.setSelectedFlag(selected);
        if(inputFlag)
            updateVisible();
        
        if(this.canAutoFlip()) {
            if(selected == false) {
                ConnectionHost.getInstance().notifyEvent(this, (short) 3);
            }
        }
    }
    
    private void updateVisible() {
        if(loadedIds == null || items == null) {
			return;
		}
        boolean scrollMode = super.isScrollMode();
        // Every item is covered in scroll mode; otherwise only the current page is. Streams are
        // reset even when loading fails.
        for(int i = scrollMode ? 0 : topIndex; i < items.length && (scrollMode || i < topIndex + visibleRows); i++) {
			try {
				if (items[i].content != null && !loadedIds.contains(new Integer(i))) {
					itemPanel.loadFromStream(items[i].content);
					cacheItemImages(itemPanel, i);
				}
			} catch (Throwable th) {
			    th.printStackTrace();
		    }

			try {
				if (items[i].content != null) {
					items[i].content.reset();
				}
			} catch (IOException e) { }
		}

    }
    
    /**
     * The id is the page base plus the index; for example, base 40 and index 3 give 43. It is
     * marked loaded before the requests, so each item's images are requested once until disposeAll
     * clears loadedIds.
     */
    private void cacheItemImages(SeparatorPanel panel, int itemIndex) {
        if(loadedIds == null)
            return;
        
        Integer id = new Integer(getPageIndex() + itemIndex);
        if(loadedIds.contains(id) == false) {
            Hashtable hashtable = new Hashtable();
            
            Component[] children      = panel.getChildren();
            for(int i = 0; i < children.length; i++) {
                if(children[i].getComponentType() == 2) {
					ImageComponent ic = (ImageComponent) children[i];
                    ic.collectPendingKeys(hashtable);
                }
            }
            
            loadedIds.put(id, id);
            if(hashtable.isEmpty() == false) {
                for(Enumeration en = hashtable.keys(); en.hasMoreElements(); ) {
                    String key = (String) en.nextElement();
                    UiManager.getInstance().requestImage(key, this, id);
                }
            }
        }
    }
}
