/*
 * Holds a fixed, in-code catalogue of program library metadata and answers lookups into it by
 * back-end product id, category id or service id. A lazily created single instance fills three
 * HashMaps in prepare() when it is first used. Each remote-config-changed event posted on the
 * EventBus makes it rebuild all three maps from scratch. Every library is assembled through
 * MetaProgramLibraryBuilder, whose defaults fill whatever a library leaves unset, and is then
 * registered in each map it has a key for. The static lookup methods are the only entry point:
 * they create the instance on demand and return null for unknown ids.
 */
package com.welvofen.privirel.ng.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.restapi.RestAPI;

/**
 * @see MetaProgramLibrary
 */
public class MetaFactory {

	/**
	 * Keyed by svodCategoryId and holds all five libraries built in prepare(); the synthetic
	 * entries reuse their product-id values here, which is harmless because this map is separate
	 * from the product map.
	 */
	private Map<Long, MetaProgramLibrary> svodCategoryIdAsKey;
	private Map<Long, MetaProgramLibrary> svodProductIdAsKey;
	/**
	 * Keyed by the toString() form of svodServiceId, so callers must pass that exact string. Play
	 * has no service id and is left out, so this map has four entries.
	 */
	private Map<String, MetaProgramLibrary> svodServiceIdAsKey;

	/**
	 * Creates the instance on the first call. Because the constructor registers with the EventBus
	 * and fills the maps, the first lookup is also what starts this class listening for config
	 * changes.
	 */
	private static MetaFactory getInstance() {
		if(instance == null){
			instance = new MetaFactory();
		}
		return instance;
	}
	private static MetaFactory instance;

	/**
	 * Returns the library registered under this product id, or null when there is none. For
	 * example, Long.MAX_VALUE - 4 yields sport and 2171 yields hbo.
	 */
	public static MetaProgramLibrary productIdToProgramLibraryMetaData(long id) {
		MetaFactory factory = getInstance();
		if(factory.svodProductIdAsKey.containsKey(id)){
			return factory.svodProductIdAsKey.get(id);
		}
		return null;
	}

	/**
	 * Same lookup against the category map. For example, 426 yields hbo and Long.MAX_VALUE - 3
	 * yields play.
	 */
	public static MetaProgramLibrary categoryIdToProgramLibraryMetaData(long categoryId) {
		MetaFactory factory = getInstance();
		if(factory.svodCategoryIdAsKey.containsKey(categoryId)){
			return factory.svodCategoryIdAsKey.get(categoryId);
		}
		return null;
	}

	/**
	 * Expects the string produced by RestAPI.ProductServiceId.toString(). Play has no entry here,
	 * so no service id ever resolves to it.
	 */
	public static MetaProgramLibrary serviceIdToProgramLibraryMetaData(String serviceId) {
		MetaFactory factory = getInstance();
		if(factory.svodServiceIdAsKey.containsKey(serviceId)){
			return factory.svodServiceIdAsKey.get(serviceId);
		}
		return null;
	}

	/**
	 * Private, so an instance exists only through getInstance(). Nothing in this class unregisters
	 * it from the default EventBus, so it keeps receiving remote config events.
	 */
	private MetaFactory() {
		EventBus.getDefault().register(this);
		prepare();
	}

	/**
	 * Priority 100 makes the EventBus deliver the event here before default-priority (0)
	 * subscribers on the same thread mode, so they already see the rebuilt maps when they handle
	 * it.
	 */
	@Subscribe(priority = 100)
	public void onRemoteConfigChanged(RemoteConfig.RemoteConfigChangedEvent event){
		prepare();
	}

	/**
	 * Swaps in new maps rather than clearing the old ones, and builds new MetaProgramLibrary
	 * instances. Any values written to the mutable enabled and productDescription fields of
	 * earlier instances are therefore dropped on every rebuild. Nothing here reads remote config,
	 * so a rebuild restores the in-code values.
	 */
	private void prepare(){
		svodCategoryIdAsKey = new HashMap<>();
		svodProductIdAsKey = new HashMap<>();
		svodServiceIdAsKey = new HashMap<>();

		// Keys prefixed with svod are used to identify VOD content in back-end services. They should be unique!
		// The SVOD keys must be unique to differentiate SVOD service content from manually inserted Play content.
		MetaProgramLibrary play = new MetaProgramLibraryBuilder()
				.setSvodProductId(Long.MAX_VALUE - 3)
				.setSvodCategoryId(Long.MAX_VALUE - 3)
				.setContentCategory(PrivirelApplication.ContentCategory.Play)
				.setNameResId(R.string.program_library_play)
				.setSectionNameResId(R.string.program_library_play)
				.setOrdinal(2)
				.setSeasonsAsSubCategories(false)
				.setDimensionContentSource("play")
				.setDescriptionResId(R.string.program_library_play_description)
				.setEnabled(false)
				.createMetaProgramLibrary();

		// Play has no svodServiceId (the builder default is null), so it goes only into the
		// product and category maps; calling toString() on its service id would throw. Play is
		// also the only entry built with enabled set to false.
		svodProductIdAsKey.put(play.svodProductId, play);
		svodCategoryIdAsKey.put(play.svodCategoryId, play);

		// Sport sets no greeting, so it keeps the builder's default empty-greeting string.
		MetaProgramLibrary sport = new MetaProgramLibraryBuilder()
				.setSvodProductId(Long.MAX_VALUE - 4)
				.setSvodCategoryId(Long.MAX_VALUE - 4)
				.setViewPage("static://sport")
				.setContentCategory(PrivirelApplication.ContentCategory.Sport)
				.setNameResId(R.string.program_library_sport)
				.setSectionNameResId(R.string.program_library_sport)
				.setSvodServiceId(RestAPI.ProductServiceId.Sport)
				.setOrdinal(3)
				.setSeasonsAsSubCategories(false)
				.setDimensionContentSource("sport")
				.setDescriptionResId(R.string.program_library_sport_description)
				.setPurchaseLinkRemoteConfigKey("purchase_link_sport")
				.createMetaProgramLibrary();

		svodProductIdAsKey.put(sport.svodProductId, sport);
		svodCategoryIdAsKey.put(sport.svodCategoryId, sport);
		// Stored under a string key via toString(), which is why serviceIdToProgramLibraryMetaData
		// takes a String.
		svodServiceIdAsKey.put(sport.svodServiceId.toString(), sport);

		// hbo is the only library whose product and category ids are explicit numbers rather than
		// values counted down from Long.MAX_VALUE. It is also the only one with seasons as
		// sub-categories and the only one with a details logo.
		MetaProgramLibrary hbo = new MetaProgramLibraryBuilder()
				.setSvodProductId(2171)
				.setSvodCategoryId(426)
				.setContentCategory(PrivirelApplication.ContentCategory.Hbo)
				.setNameResId(R.string.program_library_hbo)
				.setSectionNameResId(R.string.tab_hbo)
				.setSvodServiceId(RestAPI.ProductServiceId.HBO)
				.setOrdinal(5)
				.setSeasonsAsSubCategories(true)
				.setDimensionContentSource("hbo")
				.setDescriptionResId(R.string.program_library_hbo_description)
				.setBannerApiName("mobile.hbolandingpage")
				.setGreetingResId(R.string.program_library_hbo_greeting)
				.setVodDetailsLogoResId(R.drawable.logo_hbo_nordic)
				.setPurchaseLinkRemoteConfigKey("purchase_link_hbo")
				.setViewPage("static://hbo")
				.createMetaProgramLibrary();

		svodProductIdAsKey.put(hbo.svodProductId, hbo);
		svodCategoryIdAsKey.put(hbo.svodCategoryId, hbo);
		svodServiceIdAsKey.put(hbo.svodServiceId.toString(), hbo);

		// katsomo and cmore are the two partner libraries. Both set partnerLibrary, httpLink and
		// unsubscribedAdText, which the other three leave at the defaults false, 0 and 0.
		MetaProgramLibrary katsomo = new MetaProgramLibraryBuilder()
				.setSvodProductId(Long.MAX_VALUE - 1)
				.setSvodCategoryId(Long.MAX_VALUE - 1)
				.setContentCategory(PrivirelApplication.ContentCategory.CMore)
				.setNameResId(R.string.program_library_katsomo)
				.setSectionNameResId(R.string.tab_katsomo)
				.setSvodServiceId(RestAPI.ProductServiceId.KATSOMO)
				.setOrdinal(7)
				.setSeasonsAsSubCategories(false)
				.setDimensionContentSource("katsomo")
				.setDescriptionResId(R.string.program_library_katsomo_description)
				.setBannerApiName("mobile.carouselv2")
				.setGreetingResId(R.string.program_library_empty_greeting)
				.setUnsubscribedAdText(R.string.program_library_open_katsomo)
				.setPartnerLibrary(true)
				.setHttpLink(R.string.KATSOMO_HTTP_LINK)
				.createMetaProgramLibrary();

		// The Long.MAX_VALUE offsets are 1 for katsomo, 2 for cmore, 3 for play and 4 for sport.
		// They must stay distinct, because put() with a duplicate key would silently replace the
		// earlier library.
		svodProductIdAsKey.put(katsomo.svodProductId, katsomo);
		svodCategoryIdAsKey.put(katsomo.svodCategoryId, katsomo);
		svodServiceIdAsKey.put(katsomo.svodServiceId.toString(), katsomo);

		MetaProgramLibrary cmore = new MetaProgramLibraryBuilder()
				.setSvodProductId(Long.MAX_VALUE - 2)
				.setSvodCategoryId(Long.MAX_VALUE - 2)
				.setContentCategory(PrivirelApplication.ContentCategory.CMore)
				.setNameResId(R.string.program_library_cmore)
				.setSectionNameResId(R.string.tab_cmore)
				.setSvodServiceId(RestAPI.ProductServiceId.CMORE)
				.setOrdinal(8)
				.setSeasonsAsSubCategories(false)
				.setDimensionContentSource("cmore")
				.setDescriptionResId(R.string.program_library_cmore_description)
				.setBannerApiName("mobile.carouselv2")
				.setGreetingResId(R.string.program_library_empty_greeting)
				.setUnsubscribedAdText(R.string.program_library_open_cmore)
				.setPartnerLibrary(true)
				.setHttpLink(R.string.CMORE_HTTP_LINK)
				.createMetaProgramLibrary();

		// cmore uses offset 2, so it collides with neither katsomo (1), play (3) nor sport (4) in
		// either id map.
		svodProductIdAsKey.put(cmore.svodProductId, cmore);
		svodCategoryIdAsKey.put(cmore.svodCategoryId, cmore);
		svodServiceIdAsKey.put(cmore.svodServiceId.toString(), cmore);
	}

	/**
	 * Meta data for a single program library.
	 */
	public static class MetaProgramLibrary {
		
		/**
		 * Product Id in back-end
		 */
		public final long svodProductId;

		/**
		 * Category Id in back-end
		 */
		public final long svodCategoryId;
		
		/**
		 * Name string Id (string shown to the user related to this category)
		 */
		public final @StringRes int nameResId;

		/**
		 * Section name string Id (string shown on top of the section).
		 */
		public final @StringRes int sectionNameResId;

		/**
		 * For RAPI
		 */
		public final RestAPI.ProductServiceId svodServiceId;

		/**
		 * Ordering position of this library
		 */
		public final int ordinal;

		/**
		 * Theme Id
		 */
		public final int theme;

		/**
		 * true if this library uses seasons as sub-categories instead of content categories
		 */
		public final boolean seasonsAsSubCategories;
		/**
		 * Lower-case source label, for example "sport" for the sport entry; every library built in
		 * prepare() sets one.
		 */
		public final String dimensionContentSource;
		/**
		 * Null unless set: hbo uses "mobile.hbolandingpage" and both partner libraries use
		 * "mobile.carouselv2".
		 */
		public final String bannerApiName;
		public final @StringRes int descriptionResId;
		/**
		 * MetaProgramLibraryBuilder has no setter for this, so every library it creates carries
		 * null here.
		 */
		public final String originalSeriesBannerName;
		/**
		 * Holds the builder's empty-greeting default unless set; only hbo and the partner
		 * libraries set it explicitly.
		 */
		public final @StringRes int greetingResId;
		/**
		 * 0 means unset; only katsomo and cmore give a value.
		 */
		public final @StringRes int unsubscribedAdText;
		/**
		 * 0 except for hbo.
		 */
		public final @DrawableRes int vodDetailsLogoResId;
		/**
		 * True only for katsomo and cmore.
		 */
		public final boolean partnerLibrary;
		/**
		 * 0 unless set; only the partner libraries give one.
		 */
		public final @StringRes int httpLink;
		/**
		 * Stores only the key name, for example "purchase_link_sport". It is null for play,
		 * katsomo and cmore, which set none.
		 */
		public final String purchaseLinkRemoteConfigKey;
		/**
		 * Not final and not set by the constructor. It stays null until code outside this class
		 * assigns it, and is lost when prepare() rebuilds the libraries.
		 */
		public String productDescription = null;

		/**
		 * Mutable, unlike most fields. The builder defaults it to true, and only play starts
		 * disabled.
		 */
		public boolean enabled;

		public final String viewPage;
		public final PrivirelApplication.ContentCategory contentCategory;

		/**
		 * Arguments are positional and many share a type, so createMetaProgramLibrary must pass
		 * them in exactly this order. Note that descriptionResId precedes originalSeriesBannerName
		 * and bannerApiName here, unlike the field declarations.
		 */
		public MetaProgramLibrary(long svodProductId,
								  long svodCategoryId,
								  int nameResId,
								  int sectionNameResId,
								  RestAPI.ProductServiceId svodServiceId,
								  int ordinal,
								  int theme,
								  boolean seasonsAsSubCategories,
								  String dimensionContentSource,
								  int descriptionResId,
								  String originalSeriesBannerName,
								  String bannerApiName,
								  @StringRes int greetingResId,
								  @StringRes int unsubscribedAdText,
								  @DrawableRes int vodDetailsLogoResId,
								  boolean partnerLibrary,
								  @StringRes int httpLink,
								  String purchaseLinkRemoteConfigKey,
								  boolean enabled,
								  String viewPage,
								  PrivirelApplication.ContentCategory contentCategory) {
			this.svodProductId = svodProductId;
			this.svodCategoryId = svodCategoryId;
			this.nameResId = nameResId;
			this.sectionNameResId = sectionNameResId;
			this.svodServiceId = svodServiceId;
			this.ordinal = ordinal;
			this.theme = theme;
			this.seasonsAsSubCategories = seasonsAsSubCategories;
			this.dimensionContentSource = dimensionContentSource;
			this.bannerApiName = bannerApiName;
			this.descriptionResId = descriptionResId;
			this.originalSeriesBannerName = originalSeriesBannerName;
			this.greetingResId = greetingResId;
			this.unsubscribedAdText = unsubscribedAdText;
			this.vodDetailsLogoResId = vodDetailsLogoResId;
			this.partnerLibrary = partnerLibrary;
			this.httpLink = httpLink;
			this.purchaseLinkRemoteConfigKey = purchaseLinkRemoteConfigKey;
			this.enabled = enabled;
			this.viewPage = viewPage;
			this.contentCategory = contentCategory;
		}

	}

	/**
	 * Collects values through chained setters, each of which just stores its argument and returns
	 * this. Fields that are never set keep the defaults below or Java's zero, null or false. It
	 * does no validation, and each createMetaProgramLibrary() call yields a new instance from the
	 * current values.
	 */
	private static class MetaProgramLibraryBuilder {
		private long svodProductId;
		private long svodCategoryId;
		private int nameResId;
		private int sectionNameResId;
		private RestAPI.ProductServiceId svodServiceId = null;
		private int ordinal;
		/**
		 * There is no setter for theme, so every built library gets this style.
		 */
		private int theme = R.style.Theme_ElisaPrivirelTablet_NoActionBar;
		private boolean seasonsAsSubCategories;
		private String dimensionContentSource;
		private int descriptionResId;
		private String originalSeriesBannerName = null;
		private String bannerApiName = null;
		/**
		 * Used whenever setGreetingResId is not called, as for play and sport.
		 */
		private int greetingResId = R.string.program_library_empty_greeting;
		private int unsubscribedAdText = 0;
		private int vodDetailsLogoResId = 0;
		private boolean partnerLibrary = false;
		@StringRes private int httpLink = 0;
		private String purchaseLinkRemoteConfigKey = null;
		/**
		 * Libraries are enabled unless setEnabled(false) is called, which only play does.
		 */
		private boolean enabled = true;
		private String viewPage;
		private PrivirelApplication.ContentCategory contentCategory;

		public MetaProgramLibraryBuilder setSvodProductId(long svodProductId) {
			this.svodProductId = svodProductId;
			return this;
		}

		public MetaProgramLibraryBuilder setSvodCategoryId(long svodCategoryId) {
			this.svodCategoryId = svodCategoryId;
			return this;
		}

		public MetaProgramLibraryBuilder setNameResId(int nameResId) {
			this.nameResId = nameResId;
			return this;
		}

		public MetaProgramLibraryBuilder setSectionNameResId(int sectionNameResId) {
			this.sectionNameResId = sectionNameResId;
			return this;
		}

		public MetaProgramLibraryBuilder setSvodServiceId(RestAPI.ProductServiceId svodServiceId) {
			this.svodServiceId = svodServiceId;
			return this;
		}

		public MetaProgramLibraryBuilder setOrdinal(int ordinal) {
			this.ordinal = ordinal;
			return this;
		}

		public MetaProgramLibraryBuilder setSeasonsAsSubCategories(boolean seasonsAsSubCategories) {
			this.seasonsAsSubCategories = seasonsAsSubCategories;
			return this;
		}

		public MetaProgramLibraryBuilder setDimensionContentSource(String dimensionContentSource) {
			this.dimensionContentSource = dimensionContentSource;
			return this;
		}

		public MetaProgramLibraryBuilder setDescriptionResId(int descriptionResId) {
			this.descriptionResId = descriptionResId;
			return this;
		}

		public MetaProgramLibraryBuilder setBannerApiName(String bannerApiName) {
			this.bannerApiName = bannerApiName;
			return this;
		}

		public MetaProgramLibraryBuilder setGreetingResId(int greetingResId) {
			this.greetingResId = greetingResId;
			return this;
		}

		public MetaProgramLibraryBuilder setUnsubscribedAdText(int unsubscribedAdText) {
			this.unsubscribedAdText = unsubscribedAdText;
			return this;
		}

		public MetaProgramLibraryBuilder setVodDetailsLogoResId(int vodDetailsLogoResId) {
			this.vodDetailsLogoResId = vodDetailsLogoResId;
			return this;
		}

		public MetaProgramLibraryBuilder setPartnerLibrary(boolean partnerLibrary) {
			this.partnerLibrary = partnerLibrary;
			return this;
		}

		public MetaProgramLibraryBuilder setHttpLink(int httpLink) {
			this.httpLink = httpLink;
			return this;
		}

		public MetaProgramLibraryBuilder setPurchaseLinkRemoteConfigKey(String purchaseLinkRemoteConfigKey) {
			this.purchaseLinkRemoteConfigKey = purchaseLinkRemoteConfigKey;
			return this;
		}

		public MetaProgramLibraryBuilder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public MetaProgramLibraryBuilder setViewPage(String viewPage) {
			this.viewPage = viewPage;
			return this;
		}

		public MetaProgramLibraryBuilder setContentCategory(PrivirelApplication.ContentCategory contentCategory) {
			this.contentCategory = contentCategory;
			return this;
		}

		/**
		 * The argument order mirrors the MetaProgramLibrary constructor. Swapping two same-typed
		 * arguments, for example greetingResId and unsubscribedAdText, would still compile but mix
		 * up the values.
		 */
		public MetaProgramLibrary createMetaProgramLibrary() {
			return new MetaProgramLibrary(
					svodProductId,
					svodCategoryId,
					nameResId,
					sectionNameResId,
					svodServiceId,
					ordinal,
					theme,
					seasonsAsSubCategories,
					dimensionContentSource,
					descriptionResId,
					originalSeriesBannerName,
					bannerApiName,
					greetingResId,
					unsubscribedAdText,
					vodDetailsLogoResId,
					partnerLibrary,
					httpLink,
					purchaseLinkRemoteConfigKey,
					enabled,
					viewPage,
					contentCategory);
		}
	}

}
