/*
 * Runs the client side of villager trading. It shows the cached trades in a left side panel,
 * filtered by a search box, and shows the selected trade in the chest panel. Trade and wallet
 * actions go to the server through Services.network(). The selection is stored as an offer index
 * rather than a row position, so it survives scrolling, and clampSelection resets it to -1 once
 * that offer leaves the filtered list. Layout, hit tests and drawing all derive their coordinates
 * from leftPos and topPos with matching formulas, so any geometry change has to be made in every
 * place at once.
 */
package net.sysania.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.sysania.OpenTradeConfig;
import net.sysania.client.VillagerTradeCache;
import net.sysania.client.WalletCache;
import net.sysania.data.ItemKeys;
import net.sysania.menu.VillagerTradeMenu;
import net.sysania.net.VillagerExecuteTradePayload;
import net.sysania.net.VillagerTradesSyncPayload;
import net.sysania.net.WalletActionPayload;
import net.sysania.platform.Services;

/**
 * Villager trade screen: trade list in a side panel on the left, selected trade, wallet and trade button on the
 * chest panel. Trades are addressed to the server by the open trade entity's id and offer index.
 */
public class VillagerTradeScreen extends AbstractContainerScreen<VillagerTradeMenu> {

    /**
     * Drawn at its full size behind the chest panel and the side panel. It is never scaled.
     */
    private static final Identifier BG_PANEL = Identifier.fromNamespaceAndPath(
            "opentrade", "textures/gui/trade_chest.png");
    private static final Identifier BG_MARKET_SIDE = Identifier.fromNamespaceAndPath(
            "opentrade", "textures/gui/market_side.png");

    /**
     * The panel texture starts at panelTop (topPos - 56) and is 242 high, so it ends at topPos +
     * 186, exactly FOOTER_TOP + FOOTER_HEIGHT.
     */
    private static final int BG_PANEL_W = 184;
    private static final int BG_PANEL_H = 242;
    private static final int BG_MARKET_W = 174;
    private static final int BG_MARKET_H = 242;
    /**
     * Negative offsets place the title and wallet header and the trade button above the container
     * image's top edge.
     */
    private static final int HEADER_TOP = -52;
    private static final int CONTROLS_TOP = -26;
    private static final int FOOTER_TOP = 162;
    private static final int FOOTER_HEIGHT = 24;
    /**
     * Each list row draws 24 pixels of background and leaves a 2-pixel gap before the next row.
     */
    private static final int ROW_H = 26;

    private EditBox searchField;
    private Button tradeButton;
    private String searchFilter = "";
    /**
     * Holds an Entry.offerIndex, not a row number; -1 means nothing is selected.
     */
    private int selectedOfferIndex = -1;
    /**
     * Index into the filtered list of the first row on screen.
     */
    private int listScroll = 0;
    private boolean draggingScroll = false;
    /**
     * Pixel distance from the scroll thumb's top to the point that was grabbed, kept while
     * dragging.
     */
    private int scrollGrab = 0;

    public VillagerTradeScreen(VillagerTradeMenu menu, Inventory inv, Component title) {
        // 176 by 222 is the container image size, which becomes imageWidth and imageHeight.
        super(menu, inv, title, 176, 222);
    }

    @Override
    protected void init() {
        super.init();
        // With HEADER_TOP -52, extraTop is 56; extraBottom is 162 + 24 - 222 = -36, so max() adds
        // nothing and totalH is 278. Centering those 278 pixels and then adding 56 puts the header
        // on screen too; a screen 360 high gives topPos = 41 + 56 = 97.
        int extraTop = -HEADER_TOP + 4;
        int extraBottom = FOOTER_TOP + FOOTER_HEIGHT - imageHeight;
        int totalH = imageHeight + extraTop + Math.max(0, extraBottom);
        topPos = (height - totalH) / 2 + extraTop;
        // Drops any widgets already registered so each init leaves exactly one set of buttons and
        // one search field.
        clearWidgets();

        int x = leftPos;
        int y = topPos;
        // Asks for one unit; sendTrade turns this into 64 while Shift is held.
        tradeButton = Button.builder(Component.literal("Trade"), b -> sendTrade(1))
                .bounds(x + 30, y + CONTROLS_TOP, 138, 18)
                .build();
        addRenderableWidget(tradeButton);

        // The side panel sits BG_MARKET_W + 8 pixels left of leftPos, so it ends at leftPos - 8, 4
        // pixels before the chest panel's drawn edge at leftPos - 4.
        int marketLeft = leftPos - BG_MARKET_W - 8;
        int marketTop = topPos + HEADER_TOP - 4;
        searchField = new EditBox(font, marketLeft + 6, marketTop + 18, BG_MARKET_W - 12, 14,
                Component.literal("Search"));
        searchField.setHint(Component.literal("Search items\u2026"));
        // Stores the query in lower case so filteredTrades can match case-insensitively. It also
        // resets the scroll so a shorter result list is not shown scrolled past its end.
        searchField.setResponder(s -> {
            searchFilter = s == null ? "" : s.toLowerCase();
            listScroll = 0;
        });
        addRenderableWidget(searchField);

        // Wallet buttons at the bottom of the chest panel: +1/+64 on the left, -1/-64 on the right.
        int fy = y + FOOTER_TOP;
        // Each wallet button only sends its signed amount; the balance shown comes back later
        // through WalletCache.
        addRenderableWidget(Button.builder(Component.literal("+1"),
                        b -> Services.network().sendToServer(new WalletActionPayload(1)))
                .bounds(x + 8, fy, 28, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+64"),
                        b -> Services.network().sendToServer(new WalletActionPayload(64)))
                .bounds(x + 40, fy, 28, 18).build());
        addRenderableWidget(Button.builder(Component.literal("-1"),
                        b -> Services.network().sendToServer(new WalletActionPayload(-1)))
                .bounds(x + 108, fy, 28, 18).build());
        addRenderableWidget(Button.builder(Component.literal("-64"),
                        b -> Services.network().sendToServer(new WalletActionPayload(-64)))
                .bounds(x + 140, fy, 28, 18).build());
        // Sets the button label and enabled state straight away instead of waiting for the first
        // tick.
        updateTradeButton();
    }

    @Override
    protected void containerTick() {
        // Runs every tick, so the button reflects offers vanishing from the cache or balance
        // changes without any click.
        super.containerTick();
        clampSelection();
        updateTradeButton();
    }

    private void updateTradeButton() {
        // Guards against calls made before init has created the button.
        if (tradeButton == null) return;
        VillagerTradesSyncPayload.Entry e = selected();
        if (e == null) {
            tradeButton.active = false;
            tradeButton.setMessage(Component.literal("Trade"));
            return;
        }
        tradeButton.setMessage(Component.literal(e.playerSelling() ? "Sell" : "Buy"));
        // Selling needs no funds. Buying needs a balance of at least one unit price, compared
        // directly in cents, so a balance of 150 with a price of 200 disables the button.
        boolean canPay = e.playerSelling() || WalletCache.balance() >= e.unitPriceCents();
        // A zero or negative price also disables the button, whichever direction the trade goes.
        tradeButton.active = !e.outOfStock() && !e.priceLocked() && e.unitPriceCents() > 0 && canPay;
    }

    private void sendTrade(int requested) {
        VillagerTradesSyncPayload.Entry e = selected();
        if (e == null) return;
        // requested 1 becomes 64 with Shift and 1 without it; Math.max keeps the quantity at 1 or
        // more even when requested is 0.
        int qty = isShiftHeld() ? Math.max(1, requested * 64) : Math.max(1, requested);
        // The server is told which trade entity and which offer index, never the row shown on
        // screen.
        Services.network().sendToServer(
                new VillagerExecuteTradePayload(VillagerTradeCache.entityId(), e.offerIndex(), qty));
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
        // This band spans topPos - 27 to topPos - 7 and covers the trade-button row above the
        // container image.
        int stageBandTop = topPos - 25 - 2;
        int stageBandBottom = topPos - 25 + 18;
        int panelLeft = leftPos - 4;
        int panelRight = leftPos + imageWidth + 4;
        if (mouseY >= stageBandTop && mouseY < stageBandBottom
                && mouseX >= panelLeft && mouseX < panelRight) {
            return false;
        }
        // This rectangle runs from the side panel's left edge to the chest panel's right edge, and
        // from the header down to the footer. Clicks inside it count as inside the GUI rather than
        // outside.
        int marketLeft = leftPos - BG_MARKET_W - 8;
        int panelTop = topPos + HEADER_TOP - 4;
        if (mouseX >= marketLeft && mouseX < leftPos + imageWidth + 4
                && mouseY >= panelTop && mouseY < topPos + FOOTER_TOP + FOOTER_HEIGHT) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, leftPos, topPos);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar is tested before the rows so that a press on it starts a drag instead of
        // selecting a trade.
        if (handleListScrollClick(event.x(), event.y())) return true;
        int row = tradeRowAt(event.x(), event.y());
        if (row >= 0) {
            List<VillagerTradesSyncPayload.Entry> entries = filteredTrades();
            // tradeRowAt already adds listScroll, so the row indexes the filtered list directly.
            if (row < entries.size()) selectedOfferIndex = entries.get(row).offerIndex();
            updateTradeButton();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingScroll) {
            PanelListScrollbar.Geometry geo = tradesScrollGeo();
            // The thumb's new top is the pointer y minus the grab offset, converted back into a
            // first-row index.
            listScroll = PanelListScrollbar.scrollFromThumbTop(geo, event.y() - scrollGrab);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends a scrollbar drag, wherever the pointer is.
        draggingScroll = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box has focus, every key except Escape goes to the box and is consumed.
        // This stops the base screen from acting on letters typed into the search.
        if (!event.isEscape()
                && getFocused() instanceof EditBox box
                && box.canConsumeInput()) {
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inTradeList(mouseX, mouseY)) {
            // Moves one row per wheel step, up for positive scrollY, clamped to 0..max; with 10
            // entries and 7 visible rows, max is 3.
            int max = Math.max(0, filteredTrades().size() - visibleRows());
            listScroll = Math.max(0, Math.min(max, listScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the whole screen with translucent black before any panel is drawn.
        graphics.fill(0, 0, width, height, Integer.MIN_VALUE);
        int panelLeft = leftPos - 4;
        int panelTop = topPos + HEADER_TOP - 4;
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_PANEL, panelLeft, panelTop,
                0, 0, BG_PANEL_W, BG_PANEL_H, BG_PANEL_W, BG_PANEL_H);
        int marketLeft = leftPos - BG_MARKET_W - 8;
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_MARKET_SIDE, marketLeft, panelTop,
                0, 0, BG_MARKET_W, BG_MARKET_H, BG_MARKET_W, BG_MARKET_H);
        // Dark backdrop behind the selected-trade box.
        graphics.fill(leftPos + 7, topPos + 17, leftPos + imageWidth - 7, topPos + 82,
                0xFF1B1E22);
        // The base class draws the slots and widgets over the backgrounds; the text drawn after it
        // sits on top.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        String title = VillagerTradeCache.title();
        // An empty cached title falls back to "Villager".
        if (title.isEmpty()) title = "Villager";
        graphics.text(font, Component.literal(fitText(title, imageWidth - 12)),
                leftPos + 6, topPos + HEADER_TOP, 0xFFFFFFFF, true);

        long bal = WalletCache.balance();
        Component walletText = Component.literal(
                WalletCache.formatMoney(bal) + " " + OpenTradeConfig.currencyNameForCents(bal));
        int walletW = font.width(walletText.getString());
        // Centres the wallet line over the container image width.
        graphics.text(font, walletText, leftPos + (imageWidth - walletW) / 2, topPos + HEADER_TOP + 14, 0xFFFFFFFF, true);

        renderSelected(graphics);
        renderTradeList(graphics, mouseX, mouseY);
        renderHoverTooltip(graphics, mouseX, mouseY);
    }

    private void renderSelected(GuiGraphicsExtractor graphics) {
        VillagerTradesSyncPayload.Entry e = selected();
        int boxX = leftPos + 7;
        int boxY = topPos + 17;
        int boxR = leftPos + imageWidth - 7;
        if (e == null) {
            graphics.text(font, Component.literal("\u00a77Select a trade."),
                    boxX + 7, boxY + 16, 0xFFAAAAAA, false);
            return;
        }
        int iconX = boxX + 7;
        int iconY = boxY + 8;
        graphics.item(e.goods(), iconX, iconY);
        if (!e.extra().isEmpty()) {
            graphics.item(e.extra(), iconX + 20, iconY);
        }

        // The text starts after one icon (24 pixels) or two icons (44 pixels) when an extra item
        // is required.
        int textX = iconX + (e.extra().isEmpty() ? 24 : 44);
        int textW = boxR - textX - 6;
        String name = tradeName(e.goods(), e.goods().getHoverName());
        graphics.text(font, Component.literal(fitText(name, textW)), textX, boxY + 4, 0xFFFFFFFF, true);
        String unit = OpenTradeConfig.currencyNameForCents(e.unitPriceCents());
        String action = e.playerSelling()
                ? "Sell For: " + WalletCache.formatMoney(e.unitPriceCents()) + " " + unit
                : "Buy for: " + WalletCache.formatMoney(e.unitPriceCents()) + " " + unit;
        graphics.text(font, Component.literal(fitText(action, textW)), textX, boxY + 16, 0xFF50C040, false);
        String marketUnit = OpenTradeConfig.currencyNameForCents(e.estimatedCents());
        String market = "Market: " + WalletCache.formatMoney(e.estimatedCents()) + " " + marketUnit;
        graphics.text(font, Component.literal(fitText(market, textW)), textX, boxY + 28, 0xFFAAAAAA, false);
    }

    private void renderTradeList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int panelLeft = leftPos - BG_MARKET_W - 8;
        int panelTop = topPos + HEADER_TOP - 4;
        int panelRight = panelLeft + BG_MARKET_W;
        int panelBottom = topPos + FOOTER_TOP + FOOTER_HEIGHT;
        // contentTop is panelTop + 18 for the search field's offset, + 14 for its height, + 4 gap,
        // which gives topPos - 20; tradesContentTop repeats this formula.
        int contentTop = panelTop + 18 + 14 + 4;
        int contentBottom = panelBottom - 4;

        graphics.text(font, Component.literal("Trades"), panelLeft + 6, panelTop + 4, 0xFFFFFFFF, true);
        List<VillagerTradesSyncPayload.Entry> entries = filteredTrades();
        if (entries.isEmpty()) {
            String empty = searchFilter.isEmpty() ? "\u00a77No listings yet." : "\u00a77No matches.";
            graphics.text(font, Component.literal(empty), panelLeft + 6, contentTop + 4, 0xFFAAAAAA, false);
            return;
        }

        int rowsAvail = visibleRows();
        int maxScroll = Math.max(0, entries.size() - rowsAvail);
        // Pulls the scroll back when the list has shrunk, for example after a cache update or a
        // new search.
        if (listScroll > maxScroll) listScroll = maxScroll;
        // With 10 entries, listScroll 3 and 7 rows available, 7 rows are drawn; with listScroll 5,
        // 5 rows are drawn.
        int rows = Math.min(entries.size() - listScroll, rowsAvail);
        for (int i = 0; i < rows; i++) {
            VillagerTradesSyncPayload.Entry e = entries.get(listScroll + i);
            int rowY = contentTop + i * ROW_H;
            int rx = panelLeft + 4;
            // listRight leaves room at the right of the panel for the scrollbar track.
            int rw = PanelListScrollbar.listRight(panelRight) - rx;
            boolean hover = mouseX >= rx && mouseX < rx + rw
                    && mouseY >= rowY && mouseY < rowY + ROW_H - 2;
            graphics.fill(rx, rowY, rx + rw, rowY + ROW_H - 2, hover ? 0xFF34373D : 0xFF272A30);
            boolean locked = e.outOfStock() || e.priceLocked();
            // A 1-pixel stripe on the left edge is grey for offers that are out of stock or
            // price-locked, and green otherwise.
            graphics.fill(rx, rowY, rx + 1, rowY + ROW_H - 2, locked ? 0xFF606060 : 0xFF50C040);

            int iconX = rx + 4;
            int iconY = rowY + 4;
            graphics.item(e.goods(), iconX, iconY);
            int textX = iconX + 20;
            int textW = (rx + rw - 4) - textX;
            String name = tradeName(e.goods(), e.goods().getItemName());
            String line1 = (e.playerSelling() ? "Sell " : "Buy ") + name;
            graphics.text(font, Component.literal("\u00a7l" + fitText(line1, textW)), textX, rowY + 3, 0xFFFFFFFF, true);

            String line2;
            int line2Color;
            if (e.outOfStock()) {
                line2 = "Out of stock";
                line2Color = 0xFF888888;
            } else if (e.priceLocked()) {
                line2 = "No demand";
                line2Color = 0xFF888888;
            } else {
                // Remaining uses are clamped so that uses above maxUses show 0, not a negative
                // number.
                int left = Math.max(0, e.maxUses() - e.uses());
                String unit = OpenTradeConfig.currencyNameForCents(e.unitPriceCents());
                line2 = WalletCache.formatThousands(left) + "x for "
                        + WalletCache.formatMoney(e.unitPriceCents()) + " " + unit;
                line2Color = 0xFFCCCCCC;
            }
            graphics.text(font, Component.literal(fitText(line2, textW)), textX, rowY + 14, line2Color, false);
        }
        PanelListScrollbar.render(graphics, tradesScrollGeo());
    }

    private void renderHoverTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Uses the same row hit test as clicks, so the tooltip always describes the trade a click
        // would select.
        int row = tradeRowAt(mouseX, mouseY);
        if (row < 0) return;
        List<VillagerTradesSyncPayload.Entry> entries = filteredTrades();
        if (row >= entries.size()) return;
        VillagerTradesSyncPayload.Entry e = entries.get(row);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(tradeName(e.goods(), e.goods().getHoverName())));
        String unit = OpenTradeConfig.currencyNameForCents(e.unitPriceCents());
        if (e.playerSelling()) {
            lines.add(Component.literal("Sell For: " + WalletCache.formatMoney(e.unitPriceCents()) + " " + unit));
        } else {
            lines.add(Component.literal("Buy for: " + WalletCache.formatMoney(e.unitPriceCents()) + " " + unit));
        }
        String marketUnit = OpenTradeConfig.currencyNameForCents(e.estimatedCents());
        lines.add(Component.literal("Market: " + WalletCache.formatMoney(e.estimatedCents()) + " " + marketUnit));
        if (!e.extra().isEmpty()) lines.add(Component.literal("\u00a77Requires: " + e.extra().getHoverName().getString()));
        if (e.outOfStock()) {
            lines.add(Component.literal("\u00a77Out of stock"));
        } else if (e.priceLocked()) {
            lines.add(Component.literal("\u00a77No demand"));
        } else if (e.maxUses() > 0) {
            int left = Math.max(0, e.maxUses() - e.uses());
            lines.add(Component.literal("\u00a77Stock: " + left + " / " + e.maxUses()));
        }
        lines.add(Component.literal("\u00a78Click to select. Shift-click Buy/Sell for up to 64."));
        graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    private List<VillagerTradesSyncPayload.Entry> filteredTrades() {
        List<VillagerTradesSyncPayload.Entry> out = new ArrayList<>();
        // A query matches the bare name or the name with its "Buy " or "Sell " prefix, so
        // searching "sell" lists every trade the player can sell.
        for (VillagerTradesSyncPayload.Entry e : VillagerTradeCache.entries()) {
            if (!searchFilter.isEmpty()) {
                String name = tradeName(e.goods(), e.goods().getItemName());
                String label = (e.playerSelling() ? "Sell " : "Buy ") + name;
                if (!name.toLowerCase().contains(searchFilter)
                        && !label.toLowerCase().contains(searchFilter)) continue;
            }
            out.add(e);
        }
        return out;
    }

    /**
     * Both list rows and detail views label items through ItemKeys.label; the list passes
     * getItemName and the detail box passes getHoverName.
     */
    public static String tradeName(ItemStack goods, Component plain) {
        return ItemKeys.label(goods, plain);
    }

    private VillagerTradesSyncPayload.Entry selected() {
        // Clamps first, so a search that hides the selected offer clears the selection, and it
        // stays cleared after the search is emptied.
        clampSelection();
        if (selectedOfferIndex < 0) return null;
        for (VillagerTradesSyncPayload.Entry e : filteredTrades()) {
            if (e.offerIndex() == selectedOfferIndex) return e;
        }
        return null;
    }

    /**
     * Rebuilds the filtered list and resets the selection to -1 when no entry still carries the
     * stored offer index.
     */
    private void clampSelection() {
        if (selectedOfferIndex < 0) return;
        for (VillagerTradesSyncPayload.Entry e : filteredTrades()) {
            if (e.offerIndex() == selectedOfferIndex) return;
        }
        selectedOfferIndex = -1;
    }

    // Side-panel geometry.
    private int tradesPanelLeft() { return leftPos - BG_MARKET_W - 8; }
    private int tradesPanelRight() { return tradesPanelLeft() + BG_MARKET_W; }
    /**
     * Must stay equal to contentTop in renderTradeList, or clicks and drawing would fall on
     * different rows.
     */
    private int tradesContentTop() { return topPos + HEADER_TOP - 4 + 18 + 14 + 4; }
    private int tradesContentBottom() { return topPos + FOOTER_TOP + FOOTER_HEIGHT - 4; }

    private PanelListScrollbar.Geometry tradesScrollGeo() {
        // Feeds the scroll position, the number of visible rows and the filtered count to
        // PanelListScrollbar.layout, which returns the track and thumb geometry.
        return PanelListScrollbar.layout(tradesPanelRight(),
                tradesContentTop(), tradesContentBottom(), listScroll, visibleRows(), filteredTrades().size());
    }

    /** Press on the scroll track or thumb; returns true when consumed. */
    private boolean handleListScrollClick(double mx, double my) {
        PanelListScrollbar.Geometry geo = tradesScrollGeo();
        if (geo.visible() && geo.contains(mx, my)) {
            draggingScroll = true;
            if (geo.thumbContains(mx, my)) {
                // Pressing on the thumb keeps the offset within it, so the thumb does not jump
                // when the drag begins.
                scrollGrab = (int) my - geo.thumbY();
            } else {
                // Pressing on the track centres the thumb on the pointer and jumps the list there
                // at once.
                scrollGrab = geo.thumbH() / 2;
                listScroll = PanelListScrollbar.scrollFromThumbTop(geo, my - scrollGrab);
            }
            return true;
        }
        return false;
    }

    private int visibleRows() {
        // The content area is (topPos + 182) - (topPos - 20) = 202 pixels, and 202 / 26 gives 7
        // rows; at least 1 is kept.
        return Math.max(1, (tradesContentBottom() - tradesContentTop()) / ROW_H);
    }

    private boolean inTradeList(double mx, double my) {
        return mx >= tradesPanelLeft() && mx < tradesPanelRight()
                && my >= tradesContentTop() && my < tradesContentBottom();
    }

    /**
     * Clamps before returning, so callers never receive an offer index that the filtered list no
     * longer contains.
     */
    public int selectedOfferIndex() {
        clampSelection();
        return selectedOfferIndex;
    }

    /** x, y of the center of a visible row, or null. Rows are indexed in listed order. */
    public double[] visibleRowPoint(int filteredIndex) {
        // Converts a filtered-list index into an on-screen row: filteredIndex 5 with listScroll 3
        // gives row 2.
        int i = filteredIndex - listScroll;
        List<VillagerTradesSyncPayload.Entry> entries = filteredTrades();
        if (i < 0 || i >= visibleRows() || filteredIndex < 0 || filteredIndex >= entries.size()) return null;
        int rx = tradesPanelLeft() + 4;
        int rw = PanelListScrollbar.listRight(tradesPanelRight()) - rx;
        int rowY = tradesContentTop() + i * ROW_H;
        // The y value adds 12, the middle of the 24-pixel row background.
        return new double[] {rx + rw / 2.0, rowY + 12.0};
    }

    public double[] tradeButtonPoint() {
        // Null before init has built the button.
        if (tradeButton == null) return null;
        return new double[] {tradeButton.getX() + tradeButton.getWidth() / 2.0,
                tradeButton.getY() + tradeButton.getHeight() / 2.0};
    }

    private int tradeRowAt(double mx, double my) {
        int panelLeft = tradesPanelLeft();
        int contentTop = tradesContentTop();
        int panelRight = tradesPanelRight();
        int rx = panelLeft + 4;
        int rw = PanelListScrollbar.listRight(panelRight) - rx;
        List<VillagerTradesSyncPayload.Entry> entries = filteredTrades();
        // When listScroll has reached or passed the list size, rows is zero or negative and
        // nothing is hit.
        int rows = Math.min(entries.size() - listScroll, visibleRows());
        for (int i = 0; i < rows; i++) {
            int rowY = contentTop + i * ROW_H;
            // The 2-pixel gap under each row belongs to no row.
            if (mx >= rx && mx < rx + rw && my >= rowY && my < rowY + ROW_H - 2) return listScroll + i;
        }
        return -1;
    }

    /** Truncates with "..." so the text fits within maxW pixels. */
    private String fitText(String s, int maxW) {
        // Text that already fits is returned unchanged.
        if (font.width(s) <= maxW) return s;
        String ell = "...";
        int ellW = font.width(ell);
        StringBuilder sb = new StringBuilder();
        // Grows a prefix one character at a time until the prefix plus "..." would overflow, then
        // removes the last character. If maxW is narrower than "..." itself, the result is just
        // "...".
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            if (font.width(sb.toString()) + ellW > maxW) {
                if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                return sb + ell;
            }
        }
        return s;
    }

    private static boolean isShiftHeld() {
        // Read when the request is sent, so Shift only has to be held at the moment of the click.
        return Minecraft.getInstance().hasShiftDown();
    }

    /**
     * Left empty so that the base class draws no title and no inventory label over the custom
     * header.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // No default title or inventory labels.
    }
}
