/*
 * Shows one item's market detail around a container menu: a center panel with the item name,
 * wallet balance, a price sparkline, timeframe tabs and a buy-order form; a left panel of sell and
 * buy levels; a right panel of recent trades; and a scrollable grid of individual listed stacks.
 * Each frame it reads all displayed data from client caches (ItemDetailCache, UniqueStacksCache,
 * WalletCache). The screen itself keeps only the chosen timeframe, the grid scroll offset and its
 * two text fields. User actions become payloads sent to the server: Back, a timeframe change, a
 * placed order, or a click on a grid stack. Widgets are rebuilt from scratch in init, on a tab
 * change, and in containerTick when the cached detail's timeframe changes.
 */
package net.sysania.client.screen;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.sysania.data.DeliveryQueue;
import net.sysania.data.ItemKeys;
import net.sysania.menu.MarketMenu;
import net.sysania.platform.Services;

/**
 * Wide detail screen for a single item - item name, balance, price sparkline,
 * sell/buy orders, recent trades, a grid of individual stacks to buy from,
 * and an order-placement form. The Back button asks the server to return to
 * the trade chest.
 */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {

    /**
     * Each background texture is drawn at its full size, with the texture size equal to the drawn
     * size, so every blit maps the image one to one. Each W/H pair below serves as both the drawn
     * size and the texture size.
     */
    private static final Identifier BG_CENTER =
            Identifier.fromNamespaceAndPath("opentrade", "textures/gui/detail_center.png");
    private static final Identifier BG_LEFT =
            Identifier.fromNamespaceAndPath("opentrade", "textures/gui/detail_left.png");
    private static final Identifier BG_RIGHT =
            Identifier.fromNamespaceAndPath("opentrade", "textures/gui/detail_right.png");

    /**
     * 184 by 230 is the 176 by 222 menu area plus 4 pixels on every side, which is why the center
     * texture is drawn at leftPos - 4, topPos - 4.
     */
    private static final int CENTER_BG_W = 184;
    private static final int CENTER_BG_H = 230;
    /**
     * The side panels share the center panel's height. renderRightPanel sizes its trade rows from
     * LEFT_BG_H, so changing one panel height without the other changes how many trades fit.
     */
    private static final int LEFT_BG_W = 174;
    private static final int LEFT_BG_H = 230;
    private static final int RIGHT_BG_W = 174;
    private static final int RIGHT_BG_H = 230;

    // Timeframe in days; -1 = All.
    private int timeframeDays = -1;
    // Timeframe of the last detail from the server, which keeps each player's last choice.
    private int shownTimeframeDays = Integer.MIN_VALUE;
    // Scroll offset (in grid rows) for the unique-stacks grid.
    // Up to UNIQUE_VISIBLE_ROWS rows show at once; more scroll.
    private int uniqueScroll = 0;
    /**
     * The grid has 9 columns of 18-pixel cells (162 pixels wide) and shows 3 rows (54 pixels) at a
     * time. Scrolling, hit-testing and drawing all compute a cell's entry index as (uniqueScroll +
     * row) * UNIQUE_COLS + col.
     */
    private static final int UNIQUE_COLS = 9;
    private static final int UNIQUE_VISIBLE_ROWS = 3;
    private static final int UNIQUE_CELL = 18;

    /**
     * Every buildOurWidgets call recreates both fields, so text typed before a rebuild, such as
     * one caused by a tab change, is not carried into the new fields.
     */
    private net.minecraft.client.gui.components.EditBox offerQtyField;
    private net.minecraft.client.gui.components.EditBox offerPriceField;

    /**
     * The 176 by 222 passed to super become imageWidth and imageHeight, which fix leftPos and
     * topPos and therefore every panel position computed from them.
     */
    public MarketScreen(MarketMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 222);
    }

    @Override
    protected void init() {
        // super.init must run first because it sets leftPos and topPos, which buildOurWidgets uses
        // for every widget position.
        super.init();
        buildOurWidgets();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // When a detail for another timeframe arrives, the marked tab follows the shown history.
        int shown = net.sysania.client.ItemDetailCache.timeframeDays();
        // Because shownTimeframeDays starts at Integer.MIN_VALUE, the first tick always records
        // the cache's timeframe. Later ticks return here until a detail with a different timeframe
        // arrives.
        if (shown == shownTimeframeDays) return;
        shownTimeframeDays = shown;
        // A tab click has already set timeframeDays, so the reply it triggers stops here with no
        // second rebuild. Only a detail for a timeframe other than the selected one moves the tab
        // mark.
        if (timeframeDays == shown) return;
        timeframeDays = shown;
        buildOurWidgets();
    }

    private void buildOurWidgets() {
        // Clearing first keeps rebuilds from stacking duplicate buttons and fields on top of the
        // previous set.
        clearWidgets();
        int x = this.leftPos;
        int y = this.topPos;

        int backW = 50;
        // The Back button is centered over the menu and sits 22 pixels above its top edge; with
        // imageWidth 176, its x is leftPos + 63.
        addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("Back"),
                        b -> Services.network()
                                .sendToServer(new net.sysania.net.BackToTradeChestPayload()))
                .bounds(x + (imageWidth - backW) / 2, y - 22, backW, 14).build());

        int tabsY = y + 32;
        int innerX = x + 6;
        int innerR = x + imageWidth - 6;
        int gap = 2;
        // Five tabs and four 2-pixel gaps share the 164 pixels between innerX and innerR: (164 -
        // 8) / 5 = 31. Tab i therefore starts at innerX + i * 33, and the integer remainder is
        // left over at the right.
        int tabW = (innerR - innerX - gap * 4) / 5;
        int[] days = {1, 7, 30, 365, -1};
        String[] labels = {"D", "W", "M", "Y", "All"};
        for (int i = 0; i < days.length; i++) {
            int d = days[i];
            // The bullet marks the tab matching timeframeDays, which is why a tab change rebuilds
            // the widgets instead of relabelling them.
            String lbl = labels[i] + (timeframeDays == d ? "•" : "");
            // d is captured per iteration, so each tab's handler passes its own day count; -1 asks
            // for the full history.
            addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal(lbl),
                            b -> setTimeframe(d))
                    .bounds(innerX + i * (tabW + gap), tabsY, tabW, 12).build());
        }

        // Order placement form - a compact row in the center panel.
        int formY = y + 116;
        // The quantity box, price box and button sit in one 14-pixel-high row. The button takes
        // whatever width remains up to innerR, here 164 - 32 - 4 - 40 - 4 = 84 pixels.
        int qtyW = 32;
        int priceW = 40;
        int gap2 = 4;
        this.offerQtyField = new net.minecraft.client.gui.components.EditBox(
                this.font, innerX, formY, qtyW, 14,
                net.minecraft.network.chat.Component.literal("Qty"));
        this.offerQtyField.setHint(net.minecraft.network.chat.Component.literal("qty"));
        addRenderableWidget(this.offerQtyField);
        this.offerPriceField = new net.minecraft.client.gui.components.EditBox(
                this.font, innerX + qtyW + gap2, formY, priceW, 14,
                net.minecraft.network.chat.Component.literal("Price"));
        this.offerPriceField.setHint(net.minecraft.network.chat.Component.literal("price"));
        addRenderableWidget(this.offerPriceField);
        int btnX = innerX + qtyW + gap2 + priceW + gap2;
        addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("Place Offer"),
                        b -> placeOffer())
                .bounds(btnX, formY, innerR - btnX, 14).build());
    }

    private void setTimeframe(int days) {
        // Re-clicking the active tab does nothing, so no duplicate request is sent.
        if (timeframeDays == days) return;
        timeframeDays = days;
        String key = net.sysania.client.ItemDetailCache.itemKey();
        // With no item key cached there is nothing to ask the server for. The tab mark still
        // moves, because the rebuild below always runs.
        if (!key.isEmpty()) {
            Services.network()
                    .sendToServer(new net.sysania.net.ItemDetailRequestPayload(key, timeframeDays));
        }
        buildOurWidgets();
    }

    private void placeOffer() {
        String key = net.sysania.client.ItemDetailCache.itemKey();
        // If there is no item key, or either parsed value is zero or negative, the form silently
        // sends nothing and the fields stay as typed.
        if (key.isEmpty()) return;
        int qty = parseInt(offerQtyField);
        // A null price field is read as an empty string, so the price parser always gets text.
        int price = net.sysania.client.screen.TradeChestScreen.parsePriceCents(
                offerPriceField == null ? "" : offerPriceField.getValue());
        if (qty <= 0 || price <= 0) return;
        // The payload takes the price before the quantity, the reverse of the form's left-to-right
        // order.
        Services.network()
                .sendToServer(new net.sysania.net.PlaceBuyOrderPayload(key, price, qty));
    }

    private static int parseInt(net.minecraft.client.gui.components.EditBox box) {
        // Blank text, non-numeric text and values beyond int range (which make parseInt throw) all
        // yield 0, and negatives are clamped to 0. Callers therefore only need to check for a
        // positive result.
        if (box == null) return 0;
        String v = box.getValue().trim();
        if (v.isEmpty()) return 0;
        try {
            return Math.max(0, Integer.parseInt(v));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The side panels sit 8 pixels clear of the menu on each side. The left panel ends at leftPos
     * - 8, the right one begins at leftPos + imageWidth + 8, and both start 4 pixels above the
     * menu, like the center background.
     */
    private int leftPanelLeft() { return this.leftPos - LEFT_BG_W - 8; }
    private int rightPanelLeft() { return this.leftPos + this.imageWidth + 8; }
    private int sidePanelTop() { return this.topPos - 4; }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // The grid is tested before super, so a click on a stack is consumed here and never
        // reaches the container's own click handling.
        double mx = event.x();
        double my = event.y();
        // Click in the unique-stacks grid buys from that stack directly.
        if (uniqueGridVisible()) {
            int idx = uniqueEntryIndexAt(mx, my);
            if (idx >= 0) {
                List<net.sysania.net.ItemUniqueStacksPayload.Entry> entries = currentUniqueEntries();
                net.sysania.net.ItemUniqueStacksPayload.Entry e = entries.get(idx);
                // If the viewer sells any listed stack, every grid click is swallowed without a
                // purchase, matching the strike-through drawn over all cells in that case.
                if (viewerSellsThis(entries)) return true;
                // Shift buys the whole stack, otherwise one item. The payload carries the chest
                // position, slot and the unit price the player saw.
                int qty = isShiftHeld() ? e.stack().getCount() : 1;
                Services.network()
                        .sendToServer(new net.sysania.net.BuyUniqueStackPayload(
                                e.chestPos(), e.slot(), e.unitPrice(), qty));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // While a text field is focused and editable, every key except Escape goes only to that
        // field. Keys the container screen would otherwise act on, such as the inventory key, are
        // typed instead of closing the screen, and Escape still reaches super.
        if (!event.isEscape()
                && getFocused() instanceof net.minecraft.client.gui.components.EditBox box
                && box.canConsumeInput()) {
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (uniqueGridVisible() && inUniqueGrid(mouseX, mouseY)) {
            // The offset is clamped between 0 and the number of rows beyond the three visible
            // ones, and a positive scrollY moves up one row. For 30 entries there are 4 rows, so
            // the offset stays within 0..1.
            int max = Math.max(0, totalUniqueRows() - UNIQUE_VISIBLE_ROWS);
            uniqueScroll = Math.max(0, Math.min(max, uniqueScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                   int mouseX, int mouseY, float partialTick) {
        // Painting runs back to front: a translucent full-screen dim, the three backgrounds,
        // super's slots and items, the panels, and the stack grid last so it covers anything
        // beneath it.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        // Center panel matches the menu area; side panels flank.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_CENTER,
                leftPos - 4, topPos - 4,
                0f, 0f, CENTER_BG_W, CENTER_BG_H, CENTER_BG_W, CENTER_BG_H);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_LEFT,
                leftPanelLeft(), sidePanelTop(),
                0f, 0f, LEFT_BG_W, LEFT_BG_H, LEFT_BG_W, LEFT_BG_H);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_RIGHT,
                rightPanelLeft(), sidePanelTop(),
                0f, 0f, RIGHT_BG_W, RIGHT_BG_H, RIGHT_BG_W, RIGHT_BG_H);
        // super draws the menu slots and items; its labels are suppressed
        // in extractLabels since the panels draw their own text.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        renderCenterPanel(graphics, mouseX, mouseY);
        renderLeftPanel(graphics, mouseX, mouseY);
        renderRightPanel(graphics, mouseX, mouseY);
        renderUniqueStacks(graphics, mouseX, mouseY);
    }

    @Override
    protected void extractLabels(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                 int mouseX, int mouseY) {
        // Intentionally empty - the panels draw their own labels.
    }

    private void renderCenterPanel(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                   int mouseX, int mouseY) {
        int innerX = leftPos + 6;
        int innerR = leftPos + imageWidth - 6;
        int innerW = innerR - innerX;
        int centerX = leftPos + imageWidth / 2;

        net.minecraft.world.item.ItemStack icon =
                net.sysania.client.ItemDetailCache.icon();
        // The name falls back from the icon's label to the raw item key, and to a placeholder when
        // neither is cached.
        String name = !icon.isEmpty()
                ? ItemKeys.label(icon, icon.getItemName())
                : (net.sysania.client.ItemDetailCache.itemKey().isEmpty()
                ? "(no item)" : net.sysania.client.ItemDetailCache.itemKey());
        // fit trims the name with an ellipsis so it never runs past the panel's inner padding.
        graphics.text(this.font, net.minecraft.network.chat.Component.literal(fit(name, innerW - 4)),
                innerX, sidePanelTop() + 6, 0xFFFFFFFF, true);

        // Centered balance near the top of the center panel.
        long bal = net.sysania.client.WalletCache.balance();
        // OpenTradeConfig.currencyNameForCents picks the currency word from the balance itself.
        // The string is centered on the menu's middle by subtracting half its pixel width.
        String walletStr = net.sysania.client.WalletCache.formatMoney(bal) + " "
                + net.sysania.OpenTradeConfig.currencyNameForCents(bal);
        int walletW = this.font.width(walletStr);
        graphics.text(this.font,
                net.minecraft.network.chat.Component.literal(walletStr),
                centerX - walletW / 2, topPos + 16 + 4, 0xFFFFFFFF, true);

        // Sparkline of historical prices.
        int sparkY = topPos + 48;
        int sparkH = 56;
        graphics.fill(innerX, sparkY, innerR, sparkY + sparkH, 0xFF1B1E22);
        java.util.List<net.sysania.net.ItemDetailPayload.HistoryPoint> hist =
                net.sysania.client.ItemDetailCache.history();
        // With no history, only the background and a message are drawn; the early return also
        // skips the min and max labels.
        if (hist.isEmpty()) {
            String msg = "§7No trades yet.";
            graphics.text(font, net.minecraft.network.chat.Component.literal(msg),
                    innerX + innerW / 2 - font.width(msg) / 2, sparkY + sparkH / 2 - 4, 0xFFFFFFFF, false);
            return;
        }
        // One pass finds the lowest and highest unit price, which become the bottom and top of the
        // vertical scale.
        int minP = Integer.MAX_VALUE, maxP = Integer.MIN_VALUE;
        for (net.sysania.net.ItemDetailPayload.HistoryPoint p : hist) {
            if (p.unitPrice() < minP) minP = p.unitPrice();
            if (p.unitPrice() > maxP) maxP = p.unitPrice();
        }
        // When every price is equal, the range is widened to 1 so the y scaling below never
        // divides by zero. All points then sit on the bottom edge; the top label keeps the real
        // maximum.
        int maxLabel = maxP;
        if (maxP == minP) maxP = minP + 1;
        int n = hist.size();
        int sx0 = innerX + 2;
        int sx1 = innerR - 2;
        int sw = sx1 - sx0;
        int sh = sparkH - 6;
        // Mid line
        graphics.fill(sx0, sparkY + sparkH / 2, sx1, sparkY + sparkH / 2 + 1, 0xFF2C3036);
        int prevX = -1, prevY = -1;
        for (int i = 0; i < n; i++) {
            // Points are spread evenly across sw pixels, and a single point is centered. With sw =
            // 160 and 5 points, the x offsets are 0, 40, 80, 120 and 160.
            int px = sx0 + (n == 1 ? sw / 2 : i * sw / (n - 1));
            int val = hist.get(i).unitPrice();
            // y is inverted so higher prices sit higher: minP lands at sparkY + 3 + sh and maxP at
            // sparkY + 3. For minP 100, maxP 200 and a price of 150, sh = 50 gives 50 - 25 = 25,
            // so py = sparkY + 28.
            int py = sparkY + 3 + (sh - (val - minP) * sh / (maxP - minP));
            // Segments start from the second point, each joining the previous point to this one.
            // The dot is drawn after the line so it stays on top.
            if (prevX >= 0) drawLine(graphics, prevX, prevY, px, py, 0xFF50C040);
            graphics.fill(px - 1, py - 1, px + 1, py + 1, 0xFFFFFFFF);
            prevX = px; prevY = py;
        }
        // The labels show the real extremes, using maxLabel rather than maxP, which may have been
        // widened by one.
        graphics.text(font, net.minecraft.network.chat.Component.literal("§7" + net.sysania.client.WalletCache.formatMoney(maxLabel)),
                sx0, sparkY + 1, 0xFFFFFFFF, false);
        graphics.text(font, net.minecraft.network.chat.Component.literal("§7" + net.sysania.client.WalletCache.formatMoney(minP)),
                sx0, sparkY + sparkH - 9, 0xFFFFFFFF, false);
    }

    private void renderLeftPanel(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                 int mouseX, int mouseY) {
        int panelLeft = leftPanelLeft();
        int innerX = panelLeft + 6;
        int innerR = panelLeft + LEFT_BG_W - 6;
        int innerW = innerR - innerX;

        graphics.text(this.font, net.minecraft.network.chat.Component.literal("Sell Orders"),
                panelLeft + 6, sidePanelTop() + 6, 0xFFFFFFFF, true);
        java.util.List<net.sysania.net.ItemDetailPayload.Level> sells = net.sysania.client.ItemDetailCache.sells();
        int sellY0 = sidePanelTop() + 22;
        // 6 rows, filled from the bottom: the first sell level sits at the
        // bottom row (closest to the menu). Empty rows render as a faint
        // em-dash so short lists visibly fill from the bottom.
        for (int row = 0; row < 6; row++) {
            int ry = sellY0 + row * 14;
            graphics.fill(innerX, ry, innerR, ry + 12, 0xFF272A30);
            graphics.fill(innerX, ry, innerX + 1, ry + 12, 0xFF50C040);
            // displayCount and firstFilledRow do not depend on row, and only the first six levels
            // ever appear. For 2 sell levels, rows 0 to 3 show dashes, row 4 shows level 1 and row
            // 5 shows level 0.
            int displayCount = Math.min(sells.size(), 6);
            int firstFilledRow = 6 - displayCount; // top row to start rendering at
            if (row < firstFilledRow) {
                graphics.text(font, net.minecraft.network.chat.Component.literal("§8—"),
                        innerX + 4, ry + 2, 0xFFFFFFFF, false);
                continue;
            }
            // Map display row to sells list: index 0 of `sells` lives at the bottom row.
            int idx = 5 - row;
            net.sysania.net.ItemDetailPayload.Level s = sells.get(idx);
            String unit = net.sysania.OpenTradeConfig.currencyNameForCents(s.unitPrice());
            String text = s.totalQty() + "x for " + net.sysania.client.WalletCache.formatMoney(s.unitPrice()) + " " + unit;
            graphics.text(font, net.minecraft.network.chat.Component.literal("§f" + fit(text, innerW - 8)),
                    innerX + 4, ry + 2, 0xFFFFFFFF, false);
        }

        // The buy header starts 4 pixels below the six 14-pixel sell rows.
        int buyHdrY = sellY0 + 6 * 14 + 4;
        graphics.text(this.font, net.minecraft.network.chat.Component.literal("Buy Orders"),
                panelLeft + 6, buyHdrY, 0xFFFFFFFF, true);
        java.util.List<net.sysania.net.ItemDetailPayload.Level> buys = net.sysania.client.ItemDetailCache.buys();
        int buyY0 = buyHdrY + 12;
        for (int row = 0; row < 6; row++) {
            int ry = buyY0 + row * 14;
            graphics.fill(innerX, ry, innerR, ry + 12, 0xFF272A30);
            graphics.fill(innerX, ry, innerX + 1, ry + 12, 0xFFC0A040);
            // Buy levels run top-down, the reverse of sells: level 0 is the top row, so level 0 of
            // each list sits next to the other list. Only the first six buy levels appear.
            if (row < buys.size()) {
                net.sysania.net.ItemDetailPayload.Level b = buys.get(row);
                String unit = net.sysania.OpenTradeConfig.currencyNameForCents(b.unitPrice());
                String text = b.totalQty() + "x for " + net.sysania.client.WalletCache.formatMoney(b.unitPrice()) + " " + unit;
                graphics.text(font, net.minecraft.network.chat.Component.literal("§f" + fit(text, innerW - 8)),
                        innerX + 4, ry + 2, 0xFFFFFFFF, false);
            } else {
                graphics.text(font, net.minecraft.network.chat.Component.literal("§8—"),
                        innerX + 4, ry + 2, 0xFFFFFFFF, false);
            }
        }
    }

    private void renderRightPanel(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                  int mouseX, int mouseY) {
        int panelLeft = rightPanelLeft();
        int innerX = panelLeft + 6;
        int innerR = panelLeft + RIGHT_BG_W - 6;

        graphics.text(this.font, net.minecraft.network.chat.Component.literal("Recent Trades"),
                panelLeft + 6, sidePanelTop() + 6, 0xFFFFFFFF, true);
        java.util.List<net.sysania.net.ItemDetailPayload.HistoryPoint> trades = net.sysania.client.ItemDetailCache.recentTrades();
        // With no trades, the message replaces the list and nothing else is drawn.
        if (trades.isEmpty()) {
            graphics.text(font, net.minecraft.network.chat.Component.literal("§7No trades yet."),
                    innerX, sidePanelTop() + 22, 0xFFAAAAAA, false);
            return;
        }
        int rowH = 22;
        int rowY0 = sidePanelTop() + 22;
        // Rows are 22 pixels: two text lines plus a 2-pixel gap. The space from rowY0 to 8 pixels
        // above the panel bottom is 230 - 8 - 22 = 200 pixels, so 9 trades fit and any further
        // ones are not shown.
        int rowsAvail = ((sidePanelTop() + LEFT_BG_H - 8) - rowY0) / rowH;
        int rows = Math.min(trades.size(), rowsAvail);
        for (int i = 0; i < rows; i++) {
            net.sysania.net.ItemDetailPayload.HistoryPoint t = trades.get(i);
            int ry = rowY0 + i * rowH;
            graphics.fill(innerX, ry, innerR, ry + rowH - 2, 0xFF272A30);
            graphics.fill(innerX, ry, innerX + 1, ry + rowH - 2, 0xFFE0A040);
            // "[qty]x for [unitPrice] [currency]"; then "[age] ago".
            String unit = net.sysania.OpenTradeConfig.currencyNameForCents(t.unitPrice());
            String line1 = t.qty() + "x for " + net.sysania.client.WalletCache.formatMoney(t.unitPrice()) + " " + unit;
            graphics.text(font, net.minecraft.network.chat.Component.literal("§f" + line1),
                    innerX + 4, ry + 2, 0xFFFFFFFF, false);
            graphics.text(font, net.minecraft.network.chat.Component.literal("§7" + formatAge(t.ageMs()) + " ago"),
                    innerX + 4, ry + 12, 0xFFAAAAAA, false);
        }
    }

    /**
     * Returns s unchanged when it fits. Otherwise a binary search finds the longest prefix whose
     * width plus the ellipsis fits; mid rounds up, so setting lo = mid always shrinks the range
     * and the loop ends. If not even the ellipsis alone fits, lo ends at 0 and only the ellipsis
     * is returned.
     */
    private String fit(String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        String suffix = "…";
        int lo = 0, hi = s.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (font.width(s.substring(0, mid) + suffix) <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        return s.substring(0, Math.max(0, lo)) + suffix;
    }

    /**
     * The shift state is read at each call, so the grid's costs and tooltip follow it frame by
     * frame, and a click uses the state at click time.
     */
    private static boolean isShiftHeld() {
        return net.minecraft.client.Minecraft.getInstance().hasShiftDown();
    }

    /**
     * Integer Bresenham line: err tracks the combined error for both axes, and each step advances
     * x, y or both toward the end point. One pixel is filled per step, both end points included,
     * and the loop ends when the end point is reached exactly.
     */
    private static void drawLine(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int cx = x0, cy = y0;
        while (true) {
            graphics.fill(cx, cy, cx + 1, cy + 1, color);
            if (cx == x1 && cy == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; cx += sx; }
            if (e2 <= dx) { err += dx; cy += sy; }
        }
    }

    /**
     * Each result is truncated to a whole unit: 59,999 ms gives 59s, 90,000 ms gives 1m and
     * 7,200,000 ms gives 2h.
     */
    private static String formatAge(long ms) {
        if (ms < 60_000) return (ms / 1000) + "s";
        if (ms < 3_600_000) return (ms / 60_000) + "m";
        if (ms < 86_400_000) return (ms / 3_600_000) + "h";
        return (ms / 86_400_000) + "d";
    }

    /**
     * Rough estimate of how long an item will take to deliver to the player,
     * based on the client-side distance between the player and the trade
     * chest the listing came from. Other dimensions count as a fixed distance.
     */
    private static String estimateEta(net.minecraft.core.GlobalPos chestPos) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Without a player or level there is nothing to measure from, so the estimate shows as ?.
        if (mc.player == null || mc.level == null) return "?";
        double distance;
        // The dimension check comes first because coordinates from another dimension cannot be
        // compared with the player's.
        if (!mc.level.dimension().equals(chestPos.dimension())) {
            distance = 1000.0; // cross-dim - flag as long regardless of true distance
        } else {
            double dx = mc.player.getX() - chestPos.pos().getX();
            double dy = mc.player.getY() - chestPos.pos().getY();
            double dz = mc.player.getZ() - chestPos.pos().getZ();
            distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        // 12 ticks per block, at least one second; rounded up to whole seconds.
        long ticks = Math.max(20L, (long) (distance * DeliveryQueue.TICKS_PER_BLOCK));
        // Adding 19 before dividing by 20 rounds up, so 21 ticks count as 2 seconds and the
        // 20-tick floor yields at least 1s.
        long secs = (ticks + 19) / 20;
        // Each unit is truncated from the one below it: 3,599 seconds gives 59min, 3,600 gives 1h,
        // and 365 or more days switch to whole years.
        if (secs < 60) return secs + "s";
        long mins = secs / 60;
        if (mins < 60) return mins + "min";
        long hours = mins / 60;
        if (hours < 24) return hours + "h";
        long days = hours / 24;
        if (days < 365) return days + "d";
        return (days / 365) + "y";
    }

    /** True when the unique-stacks grid has entries to show. */
    private boolean uniqueGridVisible() {
        return !currentUniqueEntries().isEmpty();
    }

    /** Returns the unique-stack list IF it's for the currently-detailed item. */
    private List<net.sysania.net.ItemUniqueStacksPayload.Entry> currentUniqueEntries() {
        String key = net.sysania.client.ItemDetailCache.itemKey();
        // The unique-stacks cache and the detail cache are filled separately, so entries are used
        // only when both hold the same item key. Otherwise, and whenever no item is shown, the
        // grid counts as empty for drawing, clicking and scrolling.
        if (key.isEmpty() || !key.equals(net.sysania.client.UniqueStacksCache.itemKey())) {
            return Collections.emptyList();
        }
        return net.sysania.client.UniqueStacksCache.entries();
    }

    /** True if any listed stack belongs to the viewing player (sellers can't self-buy). */
    private static boolean viewerSellsThis(List<net.sysania.net.ItemUniqueStacksPayload.Entry> entries) {
        // A single entry owned by the viewer makes the whole grid non-buyable, not just that
        // entry.
        for (net.sysania.net.ItemUniqueStacksPayload.Entry e : entries) if (e.ownedByViewer()) return true;
        return false;
    }

    /** Geometry: grid is centered horizontally on the menu. */
    private int uniqueGridLeft() {
        int gridW = UNIQUE_COLS * UNIQUE_CELL;
        // (176 - 162) / 2 = 7, so the grid starts 7 pixels inside the menu's left edge.
        return leftPos + (imageWidth - gridW) / 2;
    }

    private int uniqueGridTop() {
        // topPos + 142 places the grid below the order form row at topPos + 116.
        return topPos + 142;
    }

    private int totalUniqueRows() {
        int n = currentUniqueEntries().size();
        // Ceiling division: 9 entries make 1 row, 10 make 2, and none make 0.
        return (n + UNIQUE_COLS - 1) / UNIQUE_COLS;
    }

    /** True if the mouse is over the visible portion of the unique-stacks grid. */
    private boolean inUniqueGrid(double mx, double my) {
        int x0 = uniqueGridLeft();
        int y0 = uniqueGridTop();
        int x1 = x0 + UNIQUE_COLS * UNIQUE_CELL;
        int y1 = y0 + UNIQUE_VISIBLE_ROWS * UNIQUE_CELL;
        // Only the three visible rows count, and the right and bottom edges are exclusive, so the
        // pixel just past the last cell is outside.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    /**
     * @return the entry index under the cursor (within the up-to-3 visible
     *         rows scrolled by {@link #uniqueScroll}), or -1 when the cursor
     *         isn't over a populated cell.
     */
    private int uniqueEntryIndexAt(double mx, double my) {
        if (!inUniqueGrid(mx, my)) return -1;
        int col = (int) ((mx - uniqueGridLeft()) / UNIQUE_CELL);
        int row = (int) ((my - uniqueGridTop()) / UNIQUE_CELL);
        // With uniqueScroll 1, the cell in visible row 1, column 2 is entry (1 + 1) * 9 + 2 = 20.
        // Cells past the end of the list in a partial last row return -1.
        int idx = (uniqueScroll + row) * UNIQUE_COLS + col;
        return idx < currentUniqueEntries().size() ? idx : -1;
    }

    private void renderUniqueStacks(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                    int mouseX, int mouseY) {
        List<net.sysania.net.ItemUniqueStacksPayload.Entry> entries = currentUniqueEntries();
        if (entries.isEmpty()) return;
        int gridLeft = uniqueGridLeft();
        int gridTop = uniqueGridTop();
        int gridW = UNIQUE_COLS * UNIQUE_CELL;
        int gridH = UNIQUE_VISIBLE_ROWS * UNIQUE_CELL;
        int maxScroll = Math.max(0, totalUniqueRows() - UNIQUE_VISIBLE_ROWS);
        // The list can shrink when the cache updates, so the offset is clamped here every frame
        // before any index is computed.
        if (uniqueScroll > maxScroll) uniqueScroll = maxScroll;

        int hovered = uniqueEntryIndexAt(mouseX, mouseY);
        long balance = net.sysania.client.WalletCache.balance();
        boolean shift = isShiftHeld();
        boolean viewerSells = viewerSellsThis(entries);

        for (int row = 0; row < UNIQUE_VISIBLE_ROWS; row++) {
            for (int col = 0; col < UNIQUE_COLS; col++) {
                int cellX = gridLeft + col * UNIQUE_CELL;
                int cellY = gridTop + row * UNIQUE_CELL;
                int idx = (uniqueScroll + row) * UNIQUE_COLS + col;
                // Cells past the last entry are left empty, so a partial final row draws only its
                // filled cells.
                if (idx < 0 || idx >= entries.size()) continue;
                if (idx == hovered) {
                    graphics.fill(cellX + 1, cellY + 1, cellX + UNIQUE_CELL - 1, cellY + UNIQUE_CELL - 1, 0xFF40464F);
                }
                net.sysania.net.ItemUniqueStacksPayload.Entry e = entries.get(idx);
                net.minecraft.world.item.ItemStack stack = e.stack();
                graphics.item(stack, cellX + 1, cellY + 1);
                int count = stack.getCount();
                // A count is drawn only for stacks of more than one, right-aligned in the lower
                // half of the cell.
                if (count > 1) {
                    String c = String.valueOf(count);
                    int cw = font.width(c);
                    graphics.text(font, net.minecraft.network.chat.Component.literal(c),
                            cellX + UNIQUE_CELL - cw, cellY + 10, 0xFFFFFFFF, true);
                }
                // Strikethrough when the seller is the viewer, OR the stack is
                // priced above the player's balance - in either case the slot
                // is "not currently actionable".
                int buyQty = shift ? count : 1;
                // Cost is computed in long so unit price times stack count cannot overflow int
                // before being compared with the long balance.
                long cost = (long) e.unitPrice() * buyQty;
                if (viewerSells || cost > balance) {
                    // Four one-pixel lines draw a cross two pixels thick, inset 2 pixels from the
                    // cell edges. The first two lines are neighbouring copies of the down-right
                    // diagonal and the last two of the down-left diagonal.
                    int x0 = cellX + 2, y0 = cellY + 2;
                    int x1 = cellX + UNIQUE_CELL - 2, y1 = cellY + UNIQUE_CELL - 2;
                    drawLine(graphics, x0, y0, x1 - 1, y1 - 1, 0xFFFF4040);
                    drawLine(graphics, x0 + 1, y0, x1, y1 - 1, 0xFFFF4040);
                    drawLine(graphics, x1 - 1, y0, x0, y1 - 1, 0xFFFF4040);
                    drawLine(graphics, x1, y0, x0 + 1, y1 - 1, 0xFFFF4040);
                }
            }
        }

        // Scrollbar on the right edge when there's overflow.
        if (totalUniqueRows() > UNIQUE_VISIBLE_ROWS) {
            int sbX = gridLeft + gridW + 2;
            graphics.fill(sbX, gridTop, sbX + 3, gridTop + gridH, 0xFF272A30);
            // The thumb's share of the 54-pixel track is the visible fraction of rows, at least 6
            // pixels; with 4 rows it is 54 * 3 / 4 = 40. Its top moves from gridTop to gridTop +
            // gridH - thumbH as uniqueScroll goes from 0 to maxScroll.
            int thumbH = Math.max(6, gridH * UNIQUE_VISIBLE_ROWS / totalUniqueRows());
            int thumbY = gridTop + (gridH - thumbH) * uniqueScroll / Math.max(1, maxScroll);
            graphics.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFF50C040);
        }

        if (hovered >= 0) {
            net.sysania.net.ItemUniqueStacksPayload.Entry e = entries.get(hovered);
            int count = e.stack().getCount();
            int buyQty = shift ? count : 1;
            // total uses the same shift-dependent quantity as the strike-through and the click, so
            // the tooltip's price and affordability match what a click would send.
            long total = (long) e.unitPrice() * buyQty;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The grid is custom, so the stack's own tooltip lines (durability,
            // attributes, advanced info, etc.) are appended only while
            // right-click is held.
            boolean rmbHeld = mc.mouseHandler.isRightPressed();
            List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
            lines.add(net.minecraft.network.chat.Component.literal(ItemKeys.label(e.stack(), e.stack().getHoverName())));
            lines.add(net.minecraft.network.chat.Component.literal(""));
            String currency = net.sysania.OpenTradeConfig.currencyNameForCents(e.unitPrice());
            // With more than one item, the line shows the unit price, the multiplier and the
            // total, each with the currency word chosen for its own amount.
            if (buyQty > 1) {
                String totalCurrency = net.sysania.OpenTradeConfig.currencyNameForCents(total);
                lines.add(net.minecraft.network.chat.Component.literal(
                        "§7Price: " + net.sysania.client.WalletCache.formatMoney(e.unitPrice()) + " " + currency
                                + " × " + buyQty + " = " + net.sysania.client.WalletCache.formatMoney(total) + " " + totalCurrency));
            } else {
                lines.add(net.minecraft.network.chat.Component.literal(
                        "§7Price: " + net.sysania.client.WalletCache.formatMoney(e.unitPrice()) + " " + currency));
            }
            if (net.sysania.OpenTradeConfig.enableDeliveryTime()) {
                lines.add(net.minecraft.network.chat.Component.literal("§7Delivery Time: " + estimateEta(e.chestPos())));
            }
            // Messages are checked in priority order (the viewer's own listing, then an
            // unaffordable total, then the shift hint), so only one reason is shown.
            if (viewerSells) {
                lines.add(net.minecraft.network.chat.Component.literal("§cYou are selling this item."));
                lines.add(net.minecraft.network.chat.Component.literal("§7Remove your sell order before buying this item."));
            } else if (total > balance) {
                lines.add(net.minecraft.network.chat.Component.literal("§cNot enough " + net.sysania.OpenTradeConfig.currencyName(2) + "."));
            } else if (shift) {
                lines.add(net.minecraft.network.chat.Component.literal("§7Click to buy the whole stack (" + count + ")."));
            } else {
                lines.add(net.minecraft.network.chat.Component.literal("§7Click to buy 1. §8Shift = whole stack."));
            }

            if (!rmbHeld) {
                lines.add(net.minecraft.network.chat.Component.literal("§8Hold right-click for item details."));
            } else {
                // The tooltip context uses the client level when there is one and the empty
                // context otherwise. The flag follows the player's advanced-tooltips option.
                net.minecraft.world.item.Item.TooltipContext ctx = mc.level != null
                        ? net.minecraft.world.item.Item.TooltipContext.of(mc.level)
                        : net.minecraft.world.item.Item.TooltipContext.EMPTY;
                net.minecraft.world.item.TooltipFlag flag = mc.options.advancedItemTooltips
                        ? net.minecraft.world.item.TooltipFlag.ADVANCED
                        : net.minecraft.world.item.TooltipFlag.NORMAL;
                List<net.minecraft.network.chat.Component> vanilla =
                        e.stack().getTooltipLines(ctx, mc.player, flag);
                // Line 0 duplicates the hover name; skip it and any blank
                // lines after it.
                int start = 1;
                while (start < vanilla.size() && vanilla.get(start).getString().isEmpty()) start++;
                // A blank separator is added only when the stack has lines beyond its name.
                if (start < vanilla.size()) {
                    lines.add(net.minecraft.network.chat.Component.literal(""));
                    for (int i = start; i < vanilla.size(); i++) lines.add(vanilla.get(i));
                }
            }
            // The tooltip is queued at the mouse position for the next frame, so it is drawn over
            // the whole screen.
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }
}
