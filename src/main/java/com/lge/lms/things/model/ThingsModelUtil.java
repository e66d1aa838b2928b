package com.lge.lms.things.model;

import android.os.Bundle;

import com.lge.lms.serviceapi.ThingsInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between the internal things model (ThingsAccount, ThingsDevice, ThingsFeature and
 * related types) and the ThingsInfo types of the service API. The forward methods take model
 * objects and return ThingsInfo objects, and the reverse overloads do the opposite. Every
 * converter returns null for a null input.
 */
public class ThingsModelUtil {

	private static final boolean USE_USAGE = false;

	// ThingsAccount -> ThingsInfo ThingsAccount
	public static ThingsInfo.ThingsAccount convertAccount(ThingsAccount tmAccount) {
		if (tmAccount == null) {
			return null;
		}

		return new ThingsInfo.ThingsAccount(tmAccount.getAccountType().getValue(), tmAccount.getAccountStatus().getValue(),
				tmAccount.getUserNo(), tmAccount.getUserId(), tmAccount.getDisplayName(),
				tmAccount.getUserName(), tmAccount.getCountryCode());
	}

	// ThingsDevice -> ThingsInfo ThingsDevice
	public static ThingsInfo.ThingsDevice convertDevice(ThingsDevice tmDevice) {
		if (tmDevice == null)
			return null;

		ThingsInfo.ThingsDevice tDevice = new ThingsInfo.ThingsDevice(tmDevice.getDeviceId(), tmDevice.getServiceType().getValue(), tmDevice.getServiceId(), tmDevice.getDeviceType().getValue(), tmDevice.getName(), tmDevice.getModelName(), tmDevice.getModelCode(), tmDevice.getAlias());
		tDevice.setIsLocal(tmDevice.isLocal());
		tDevice.setIsRemote(tmDevice.isRemote());
		tDevice.setIsOnline(tmDevice.isOnline());
		tDevice.setIsSupportRegister(tmDevice.isSupportRegister());
		tDevice.setIsRegistered(tmDevice.isRegistered());
		tDevice.setConnectionState(tmDevice.getConnectionState().getValue());
		tDevice.setDetailState(tmDevice.getDetailState().getValue());

		Bundle bundle = tmDevice.getData();
		// The source Bundle is copied while holding its monitor. Code elsewhere that mutates it
		// under the same lock then cannot change it halfway through putAll.
		synchronized (bundle) {
			tDevice.getData().putAll(bundle);
		}

		// Copying the features into a new Hashtable gives a snapshot, so later changes to the
		// device's own map cannot disturb this loop. Hashtable rejects null keys and values, so a
		// null entry in the source map throws NullPointerException here.
		Map<String, ThingsFeature.Feature> map = new Hashtable<String, ThingsFeature.Feature>(tmDevice.getFeatures());
		Collection<ThingsFeature.Feature> values = map.values();
		Iterator<ThingsFeature.Feature> iterator = values.iterator();
		while (iterator.hasNext()) {
			ThingsFeature.Feature tmThingsFeature = iterator.next();
			ThingsInfo.ThingsFeature tThingsFeature = convertFeature(tmThingsFeature);

			if (tThingsFeature != null)
				tDevice.addFeature(tThingsFeature);
		}

		// The sub-device list is copied before iterating, so the loop runs over a fixed snapshot.
		// convertSubDevice returns null for a null element, and that null is passed to
		// addThingsSubDevice as is.
		Iterator<ThingsDevice.ThingsSubDevice> subIterator = new ArrayList<ThingsDevice.ThingsSubDevice>(tmDevice.getThingsSubDevices()).iterator();
		while (subIterator.hasNext()) {
			tDevice.addThingsSubDevice(convertSubDevice(subIterator.next()));
		}

		// Supported features go through the same converter as the current features. Any feature
		// whose id matches no prefix, or starts with "feature.usage.", is dropped because
		// convertFeature returns null for it.
		iterator = new ArrayList<ThingsFeature.Feature>(tmDevice.getSupportedFeatures()).iterator();
		while (iterator.hasNext()) {
			ThingsFeature.Feature tmThingsFeature = iterator.next();
			ThingsInfo.ThingsFeature tThingsFeature = convertFeature(tmThingsFeature);

			if (tThingsFeature != null)
				tDevice.addSupportedFeature(tThingsFeature);
		}

		tDevice.setServiceIds(tmDevice.getServiceIds());

		return tDevice;
	}

	// ThingsFeature -> ThingsInfo ThingsFeature
	public static ThingsInfo.ThingsFeature convertFeature(
			ThingsFeature.Feature tmFeature) {
		// Features are dispatched on id prefixes with startsWith, so branch order matters. A
		// longer id such as "feature.power.x" falls into the first branch whose prefix it shares.
		// A new prefix must not be a prefix of one tested earlier, or it will never be reached.
		if (tmFeature == null || tmFeature.getId() == null)
			return null;

		// All of these ids carry an on/off style PowerValue and map onto the ThingsInfo Power
		// shape. Each one's subtype-specific extras are copied further down.
		if (tmFeature.getId().startsWith("feature.power")
				|| tmFeature.getId().startsWith("feature.mute")
				|| tmFeature.getId().startsWith("feature.remote.control")
				|| tmFeature.getId().startsWith("feature.remote.sound")
				|| tmFeature.getId().startsWith("feature.voice.search")
				|| tmFeature.getId().startsWith("feature.auto.connect")
				|| tmFeature.getId().startsWith("feature.allow.mediashare")) {

			// The cast assumes every feature in this group stores a PowerValue. Any other value
			// type throws ClassCastException.
			ThingsFeature.PowerValue tmPowerValue = (ThingsFeature.PowerValue) tmFeature.getValue();

			ThingsInfo.ThingsFeature.Power power = new ThingsInfo.ThingsFeature.Power(
					tmFeature.getId(), tmFeature.isConfigurable(),
					tmPowerValue.getValue());
			ThingsInfo.ThingsFeature tFeature = new ThingsInfo.ThingsFeature(power);

			// A direction value takes precedence over a sub-category. When both are set, only the
			// direction is copied, which matches the reverse converter checking direction first.
			if (tmFeature.getId().startsWith("feature.power")) {
				// Every id starting with "feature.power" must be a ThingsFeature.Power instance,
				// or this cast fails.
				ThingsFeature.Power tmPower = (ThingsFeature.Power) tmFeature;
				if (tmPower.getDirectionValue() != null) {
					tFeature.getPower().setDirection(tmPower.getDirectionValue().getValue());
				} else if (tmPower.getSubCategoryValue() != null) {
					tFeature.getPower().setSubCategory(tmPower.getSubCategoryValue().getValue());
				}
			}

			// getReason() must not return null for a voice search feature, because getValue() is
			// called on it unchecked.
			if (tmFeature.getId().startsWith("feature.voice.search")) {
				tFeature.getPower().setIsShowTerm(((ThingsFeature.VoiceSearch) tmFeature).getIsShowTerm());
				tFeature.getPower().setReason(
						((ThingsFeature.VoiceSearch) tmFeature).getReason().getValue());
			}

			// Remote sound carries only a sub-category, and only when one is present. Otherwise
			// the ThingsInfo Power keeps its default.
			if (tmFeature.getId().startsWith("feature.remote.sound")) {
				ThingsFeature.RemoteSound tmRemoteSound = (ThingsFeature.RemoteSound) tmFeature;
				if (tmRemoteSound.getSubCategoryValue() != null) {
					tFeature.getPower().setSubCategory(tmRemoteSound.getSubCategoryValue().getValue());
				}
			}
			
			return tFeature;

		} else if (tmFeature.getId().startsWith("feature.brightness")
				|| tmFeature.getId().startsWith("feature.hue")
				|| tmFeature.getId().startsWith("feature.temp")
				|| tmFeature.getId().startsWith("feature.humidity")
				|| tmFeature.getId().startsWith("feature.wind.strength")
				|| tmFeature.getId().startsWith("feature.battery")
				|| tmFeature.getId().startsWith("feature.volume")
				|| tmFeature.getId().startsWith("feature.quality")) {

			// The ThingsInfo Range constructor takes value, min, max, step in that order. The
			// reverse RangeValue constructor takes max, min, step, value, so the arguments are
			// deliberately ordered differently in the two directions.
			ThingsFeature.RangeValue tmRangeValue = (ThingsFeature.RangeValue) tmFeature.getValue();

			ThingsInfo.ThingsFeature.Range range = new ThingsInfo.ThingsFeature.Range(
					tmFeature.getId(), tmFeature.isConfigurable(),
					tmRangeValue.getValue(), tmRangeValue.getMin(),
					tmRangeValue.getMax(), tmRangeValue.getStep());
			ThingsInfo.ThingsFeature tFeature = new ThingsInfo.ThingsFeature(range);

			// Only these three range subtypes have a status. Their casts rely on the id prefix
			// matching the concrete class.
			if (tmFeature.getId().startsWith("feature.temp")) {
				tFeature.getRange().setStatus(((ThingsFeature.Temperature) tmFeature).getStatus().getValue());
			}
			if (tmFeature.getId().startsWith("feature.humidity")) {
				tFeature.getRange().setStatus(((ThingsFeature.Humidity) tmFeature).getStatus().getValue());
			}
			if (tmFeature.getId().startsWith("feature.quality")) {
				tFeature.getRange().setStatus(((ThingsFeature.Quality) tmFeature).getStatus().getValue());
			}

			return tFeature;

		} else if (tmFeature.getId().startsWith("feature.wind.direction")) {

			ThingsFeature.WindDirection tmWindDirection = (ThingsFeature.WindDirection) tmFeature;

			String id = tmWindDirection.getId();
			boolean confg = tmWindDirection.isConfigurable();
			// The direction value object must be non-null, or getValue() throws.
			int value = tmWindDirection.getValue().getValue();

			ThingsInfo.ThingsFeature.Direction direction = new ThingsInfo.ThingsFeature.Direction(id, confg, value);

			return new ThingsInfo.ThingsFeature(direction);

		} else if (tmFeature.getId().startsWith("feature.schedule")) {

			// Schedules store a TimeValue of hour, minute and second. These are copied as plain
			// ints with no range check.
			ThingsFeature.TimeValue tmTimeValue = (ThingsFeature.TimeValue) tmFeature.getValue();

			String id = tmFeature.getId();
			boolean confg = tmFeature.isConfigurable();
			int hour = tmTimeValue.getHour();
			int min = tmTimeValue.getMin();
			int second = tmTimeValue.getSecond();

			ThingsInfo.ThingsFeature.Time time = new ThingsInfo.ThingsFeature.Time(
					id, confg, hour, min, second);
			ThingsInfo.ThingsFeature tFeature = new ThingsInfo.ThingsFeature(time);

			// The prefix test always holds inside this branch, so the status is always copied for
			// schedules.
			if (tmFeature.getId().startsWith("feature.schedule")) {
				tFeature.getTime().setStatus(((ThingsFeature.Schedule) tmFeature).getStatus().getValue());
			}

			return tFeature;

		} else if (tmFeature.getId().startsWith("feature.external.input")) {

			// An external input is one selected string plus the list of choices it was picked
			// from. The list reference is passed through as returned by getList().
			ThingsFeature.StringListValue tmStringListValue = (ThingsFeature.StringListValue) tmFeature.getValue();

			String id = tmFeature.getId();
			boolean confg = tmFeature.isConfigurable();
			String value = tmStringListValue.getValue();
			List<String> list = tmStringListValue.getList();

			ThingsInfo.ThingsFeature.StringList stringList = new ThingsInfo.ThingsFeature.StringList(
					id, confg, value, list);

			return new ThingsInfo.ThingsFeature(stringList);

		} else if (tmFeature.getId().startsWith("feature.error")) {

			ThingsFeature.Error tmError = (ThingsFeature.Error) tmFeature;

			String id = tmError.getId();
			boolean confg = tmError.isConfigurable();
			// For errors the value is a boolean flag, and the status is copied separately as its
			// int code.
			boolean value = tmError.getValue();
			int status = tmError.getStatus().getValue();

			ThingsInfo.ThingsFeature.Error error = new ThingsInfo.ThingsFeature.Error(
					id, confg, value, status);

			return new ThingsInfo.ThingsFeature(error);

		} else if (tmFeature.getId().startsWith("feature.operation.status")) {

			ThingsFeature.Operation tmOperation = (ThingsFeature.Operation) tmFeature;

			// A null list of available operations becomes an empty array, never null, so the
			// ThingsInfo side can always iterate it.
			int[] availableValues = new int[0];

			if (tmOperation.getAvailableValues() != null) {
				availableValues = new int[tmOperation.getAvailableValues().size()];
				// Each available OperationValue is reduced to its int code. For example, two
				// entries with codes 1 and 3 become {1, 3}.
				for (int i = 0; i < tmOperation.getAvailableValues().size(); i++) {
					availableValues[i] = tmOperation.getAvailableValues().get(i).getValue();
				}
			}
			String id = tmOperation.getId();
			boolean confg = tmOperation.isConfigurable();
			int value = tmOperation.getValue().getValue();

			ThingsInfo.ThingsFeature.Operation operation = new ThingsInfo.ThingsFeature.Operation(
					id, confg, value, availableValues);

			return new ThingsInfo.ThingsFeature(operation);

		} else if (tmFeature.getId().startsWith("feature.updown.channel")) {

			ThingsFeature.ChannelUpDown tmUpDown = (ThingsFeature.ChannelUpDown) tmFeature;

			String id = tmUpDown.getId();
			boolean confg = tmUpDown.isConfigurable();
			int value = tmUpDown.getValue().getValue();
			String currentValue = tmUpDown.getCurrentValue();

			ThingsInfo.ThingsFeature.UpDown upDown = new ThingsInfo.ThingsFeature.UpDown(
					id, confg, value, -1, currentValue);

			return new ThingsInfo.ThingsFeature(upDown);

		} else if (tmFeature.getId().startsWith("feature.updown.volume")) {

			ThingsFeature.VolumeUpDown tmUpDown = (ThingsFeature.VolumeUpDown) tmFeature;

			String id = tmUpDown.getId();
			boolean confg = tmUpDown.isConfigurable();
			int value = tmUpDown.getValue().getValue();
			int currentValue = tmUpDown.getCurrentValue();

			ThingsInfo.ThingsFeature.UpDown upDown = new ThingsInfo.ThingsFeature.UpDown(
					id, confg, value, currentValue, null);

			return new ThingsInfo.ThingsFeature(upDown);

		} else if (tmFeature.getId().startsWith("feature.channel")) {

			ThingsFeature.Channel tmChannel = (ThingsFeature.Channel) tmFeature;

			String id = tmChannel.getId();
			boolean confg = tmChannel.isConfigurable();
			String channelId = tmChannel.getValue().getId();
			String displayNumber = tmChannel.getValue().getDisplayNumber();
			String name = tmChannel.getValue().getName();
			String logo = tmChannel.getValue().getLogo();
			String description = tmChannel.getValue().getDescription();
			String channelMode = tmChannel.getValue().getChannelMode();
			String channelType = tmChannel.getValue().getChannelType();
			// The channel value object and its status must both be non-null here. Every field of
			// the value is read without a check.
			int status = tmChannel.getStatus().getValue();
			boolean supportProgram = tmChannel.isSupportProgram();

			ThingsInfo.ThingsFeature.Channel channel = new ThingsInfo.ThingsFeature.Channel(
					id, confg, channelId, displayNumber, name, logo,
					description, channelMode, channelType, status,
					supportProgram);

			return new ThingsInfo.ThingsFeature(channel);

		} else if (tmFeature.getId().startsWith("feature.door")) {

			ThingsFeature.Door tmDoor = (ThingsFeature.Door) tmFeature;

			String id = tmDoor.getId();
			boolean confg = tmDoor.isConfigurable();
			int value = tmDoor.getValue().getValue();

			ThingsInfo.ThingsFeature.Door door = new ThingsInfo.ThingsFeature.Door(
					id, confg, value);

			return new ThingsInfo.ThingsFeature(door);

		} else if (tmFeature.getId().startsWith("feature.keycontrol")) {

			ThingsFeature.KeyControl tmKeyControl = (ThingsFeature.KeyControl) tmFeature;

			String id = tmKeyControl.getId();
			boolean confg = tmKeyControl.isConfigurable();
			int value = tmKeyControl.getValue();

			ThingsInfo.ThingsFeature.KeyControl keyControl = new ThingsInfo.ThingsFeature.KeyControl(
					id, confg, value
			);

			return new ThingsInfo.ThingsFeature(keyControl);

		} else if (tmFeature.getId().startsWith("feature.enablefeature")) {

			ThingsFeature.EnableFeature tmEnableFeature = (ThingsFeature.EnableFeature) tmFeature;

			// A missing current value stays null instead of being replaced by a default entry.
			ThingsInfo.ThingsFeature.EnableValue enableValue = null;
			if(tmEnableFeature.getValue() != null)
				enableValue = new ThingsInfo.ThingsFeature.EnableValue(tmEnableFeature.getValue().getFeatureId(),
						tmEnableFeature.getValue().isEnable());

			List<ThingsInfo.ThingsFeature.EnableValue> availableValues;
			// A null or empty list of available values becomes an immutable empty list. Callers
			// must not try to add to it.
			if(tmEnableFeature.getAvailableValues() != null && !tmEnableFeature.getAvailableValues().isEmpty()) {
				availableValues = new ArrayList<>(tmEnableFeature.getAvailableValues().size());
				for (ThingsFeature.EnableValue value : tmEnableFeature.getAvailableValues())
					availableValues.add(new ThingsInfo.ThingsFeature.EnableValue(value.getFeatureId(), value.isEnable()));
			} else
				availableValues = Collections.emptyList();

			ThingsInfo.ThingsFeature.EnableFeature enableFeature = new ThingsInfo.ThingsFeature.EnableFeature(
					tmEnableFeature.getId(), tmEnableFeature.isConfigurable(), enableValue, availableValues);
			return new ThingsInfo.ThingsFeature(enableFeature);

		} else if(tmFeature.getId().startsWith("feature.launch")) {

			// A launch with no status is reported as UNKNOWN, so getValue() below never sees null.
			ThingsFeature.Launch tmLaunch = (ThingsFeature.Launch) tmFeature;
			ThingsFeature.Launch.Status tmLaunchStatus = tmLaunch.getStatus();
			if(tmLaunchStatus == null)
				tmLaunchStatus = ThingsFeature.Launch.Status.UNKNOWN;

			String id = tmLaunch.getId();
			boolean configurable = tmLaunch.isConfigurable();
			boolean value = tmLaunch.getValue();
			String appName = tmLaunch.getAppName();
			int status = tmLaunchStatus.getValue();

			ThingsInfo.ThingsFeature.Launch launch =
					new ThingsInfo.ThingsFeature.Launch(id, configurable, value, appName, status);

			return new ThingsInfo.ThingsFeature(launch);

		} else if(tmFeature.getId().startsWith("feature.session")) {

			ThingsFeature.Session tmSession = (ThingsFeature.Session) tmFeature;

			String id = tmSession.getId();
			boolean configurable = tmSession.isConfigurable();
			String value = tmSession.getValue();

			ThingsInfo.ThingsFeature.Session session =
					new ThingsInfo.ThingsFeature.Session(id, configurable, value);

			return new ThingsInfo.ThingsFeature(session);

		} else if(tmFeature.getId().startsWith("feature.magiclink")) {

			// ThingsFeature.MagicLinkValue
			// <-> ThingsInfo ThingsFeature.MagicLinkValue

			ThingsFeature.MagicLink tmMagicLink = (ThingsFeature.MagicLink) tmFeature;

			// ThingsFeature.RelatedVideo
			// <-> ThingsInfo ThingsFeature.RelatedVideo			
			List<ThingsInfo.ThingsFeature.RelatedVideo> relatedVideos = new ArrayList<ThingsInfo.ThingsFeature.RelatedVideo>();

			// Each magic link sub-list is optional. A null source list becomes an empty list,
			// never null, in the ThingsInfo value. The MagicLinkValue itself, returned by
			// getValue(), must be non-null.
			if (tmMagicLink.getValue().getRelatedVideos() != null) {
				Iterator<ThingsFeature.RelatedVideo> iter = tmMagicLink.getValue().getRelatedVideos().iterator(); 
				while(iter.hasNext()) {

					ThingsFeature.RelatedVideo tmRelatedVideo = iter.next();

					ThingsInfo.ThingsFeature.RelatedVideo relatedVideo = new ThingsInfo.ThingsFeature.RelatedVideo(
							tmRelatedVideo.getImageUri(),
							tmRelatedVideo.getTitle(),
							tmRelatedVideo.getLinkUri(),
							tmRelatedVideo.getPublishedTime()
							);

					relatedVideos.add(relatedVideo);

				}
			}

			// ThingsFeature.Genre
			// <-> ThingsInfo ThingsFeature.Genre
			List<ThingsInfo.ThingsFeature.Genre> genres = new ArrayList<ThingsInfo.ThingsFeature.Genre>();

			if (tmMagicLink.getValue().getGenres() != null) {
				Iterator<ThingsFeature.Genre> iter = tmMagicLink.getValue().getGenres().iterator(); 
				while(iter.hasNext()) {

					ThingsFeature.Genre tmGenre = iter.next();

					ThingsInfo.ThingsFeature.Genre genre = new ThingsInfo.ThingsFeature.Genre(
							tmGenre.getImageUri(),
							tmGenre.getChannelId(),
							tmGenre.getChannelName(),
							tmGenre.getChannelNumber(),
							tmGenre.getProgramName(),
							tmGenre.getStartTime(),
							tmGenre.getEndTime(),
							tmGenre.getGenreCode()
							);

					genres.add(genre);

				}
			}

			// ThingsFeature.Keyword
			// <-> ThingsInfo ThingsFeature.Keyword
			List<ThingsInfo.ThingsFeature.Keyword> keywords = new ArrayList<ThingsInfo.ThingsFeature.Keyword>();

			if (tmMagicLink.getValue().getKeywords() != null) {
				Iterator<ThingsFeature.Keyword> iter = tmMagicLink.getValue().getKeywords().iterator(); 
				while(iter.hasNext()) {

					ThingsFeature.Keyword tmKeyword = iter.next();

					ThingsInfo.ThingsFeature.Keyword keyword = new ThingsInfo.ThingsFeature.Keyword(
							tmKeyword.getUri(),
							tmKeyword.getText(),
							tmKeyword.getSite()
							);

					keywords.add(keyword);

				}
			}

			// ThingsFeature.Cast
			// <-> ThingsInfo ThingsFeature.Cast
			List<ThingsInfo.ThingsFeature.Cast> casts = new ArrayList<ThingsInfo.ThingsFeature.Cast>();

			if (tmMagicLink.getValue().getCasts() != null) {
				Iterator<ThingsFeature.Cast> iter = tmMagicLink.getValue().getCasts().iterator(); 
				while(iter.hasNext()) {

					ThingsFeature.Cast tmCast = iter.next();

					ThingsInfo.ThingsFeature.Cast cast = new ThingsInfo.ThingsFeature.Cast(
							tmCast.getImageUri(),
							tmCast.getName(),
							tmCast.getSite(),
							tmCast.getLinkUri(),
							tmCast.getValues()
							); 

					casts.add(cast);

				}
			}

			// ThingsFeature.Ost
			// <-> ThingsInfo ThingsFeature.Ost
			List<ThingsInfo.ThingsFeature.Ost> osts = new ArrayList<ThingsInfo.ThingsFeature.Ost>();

			if (tmMagicLink.getValue().getOsts() != null) {
				Iterator<ThingsFeature.Ost> iter = tmMagicLink.getValue().getOsts().iterator(); 
				while(iter.hasNext()) {

					ThingsFeature.Ost tmOst = iter.next();

					ThingsInfo.ThingsFeature.Ost ost = new ThingsInfo.ThingsFeature.Ost(
							tmOst.getImageUri(),
							tmOst.getTitle(),
							tmOst.getLinkUri()
							);

					osts.add(ost);

				}
			}	

			// ThingsFeature.Vod
			// <-> ThingsInfo ThingsFeature.Vod
			List<ThingsInfo.ThingsFeature.Vod> vods = new ArrayList<ThingsInfo.ThingsFeature.Vod>();

			if (tmMagicLink.getValue().getVods() != null) {
				Iterator<ThingsFeature.Vod> vodIter = tmMagicLink.getValue().getVods().iterator(); 
				while(vodIter.hasNext()) {

					ThingsFeature.Vod tmVod = vodIter.next();

					// ThingsFeature.Vod.CpInfo
					// <-> ThingsInfo ThingsFeature.Vod.CpInfo
					List<ThingsInfo.ThingsFeature.Vod.CpInfo> cpInfos = new ArrayList<ThingsInfo.ThingsFeature.Vod.CpInfo>();

					// Unlike the outer lists, the CP info list of each VOD is iterated without a
					// null check. Every VOD must therefore carry a list, even an empty one.
					Iterator<ThingsFeature.Vod.CpInfo> cpInfoIter = tmVod.getCpInfos().iterator(); 
					while(cpInfoIter.hasNext()) {

						ThingsFeature.Vod.CpInfo tmCpInfo = cpInfoIter.next(); 

						ThingsInfo.ThingsFeature.Vod.CpInfo cpInfo = new ThingsInfo.ThingsFeature.Vod.CpInfo(
								tmCpInfo.getCpId(),
								tmCpInfo.getCpContentId(),
								tmCpInfo.getCpName(),
								tmCpInfo.getCpThumbnailUrl()
								);
						// Extra CP data travels separately from the constructor arguments, so it
						// has to be set explicitly or it would be lost.
						cpInfo.setData(tmCpInfo.getData());

						cpInfos.add(cpInfo);

					}

					ThingsInfo.ThingsFeature.Vod vod = new ThingsInfo.ThingsFeature.Vod(
							tmVod.getType(),
							tmVod.getTitle(),
							tmVod.getThumbnailUrl(),
							cpInfos
							);

					vods.add(vod);

				}
			}

			// ThingsFeature.MagicLinkValue
			// <-> ThingsInfo ThingsFeature.MagicLinkValue
			ThingsInfo.ThingsFeature.MagicLinkValue magicLinkValue =
					new ThingsInfo.ThingsFeature.MagicLinkValue(
							tmMagicLink.getValue().getSupportedCategories(),
							tmMagicLink.getValue().getCurrentRequestCategory(),
							relatedVideos,
							genres,
							keywords,
							casts,
							osts,
							vods
							);

			String id = tmMagicLink.getId();
			boolean configurable = tmMagicLink.isConfigurable();
			boolean showTerm = tmMagicLink.getIsShowTerm();

			ThingsInfo.ThingsFeature.MagicLink magicLink = new ThingsInfo.ThingsFeature.MagicLink(id, configurable, magicLinkValue, showTerm);
			return new ThingsInfo.ThingsFeature(magicLink);

		} else if(tmFeature.getId().startsWith("feature.textsearch")) {

			ThingsFeature.TextSearch tmTextSearch = (ThingsFeature.TextSearch) tmFeature;

			String id = tmTextSearch.getId();
			boolean configurable = tmTextSearch.isConfigurable();
			String value = tmTextSearch.getValue();
			int mode = tmTextSearch.getMode();

			ThingsInfo.ThingsFeature.TextSearch textSearch =
					new ThingsInfo.ThingsFeature.TextSearch(id, configurable, value, mode);

			return new ThingsInfo.ThingsFeature(textSearch);

		} else if(tmFeature.getId().startsWith("feature.mouse.control")) {

			ThingsFeature.MouseControl tmMouseControl = (ThingsFeature.MouseControl) tmFeature;

			String id = tmMouseControl.getId();
			boolean configurable = tmMouseControl.isConfigurable();
			ThingsFeature.MouseControlValue tmValue = tmMouseControl.getValue();
			boolean useGyro = tmValue.isUseGyro();

			// All six fields are carried, as the reverse converter reads them: a client's move,
			// scroll or click reaches the service.
			ThingsInfo.ThingsFeature.MouseControlValue value =
					new ThingsInfo.ThingsFeature.MouseControlValue(tmValue.getMoveX(), tmValue.getMoveY(),
							tmValue.getScrollX(), tmValue.getScrollY(), tmValue.isClick(), useGyro);
			ThingsInfo.ThingsFeature.MouseControl mouseControl =
					new ThingsInfo.ThingsFeature.MouseControl(id, configurable, value);

			return new ThingsInfo.ThingsFeature(mouseControl);

		} else if(tmFeature.getId().startsWith("feature.account.sync")) {

			ThingsFeature.AccountSync tmAccountSync = (ThingsFeature.AccountSync) tmFeature;

			boolean configurable = tmAccountSync.isConfigurable();

			// The account value must be non-null. All five account fields are read from it
			// unchecked.
			ThingsFeature.AccountValue tmAccountValue = tmAccountSync.getValue();

			String userNo = tmAccountValue.getUserNo();
			String userId = tmAccountValue.getUserId();
			String displayName = tmAccountValue.getDisplayName();
			String userName = tmAccountValue.getUserName();
			String countryCode = tmAccountValue.getCountryCode();

			ThingsInfo.ThingsFeature.AccountValue value = new ThingsInfo.ThingsFeature.AccountValue(
					userNo, userId, displayName, userName, countryCode);

			boolean isSupportAISpeaker = tmAccountSync.getIsSupportAISpeaker();
			boolean isRegisteredAISpeaker = tmAccountSync.getIsRegisteredAISpeaker();
			int requestType = tmAccountSync.getRequestType();

			// The ThingsInfo AccountSync constructor takes no id, so the feature id is not passed
			// on here.
			ThingsInfo.ThingsFeature.AccountSync accountSync = new ThingsInfo.ThingsFeature.AccountSync( 
					configurable,
					value,
					isSupportAISpeaker,
					isRegisteredAISpeaker,
					requestType
					);

			return new ThingsInfo.ThingsFeature(accountSync);

		} else if(tmFeature.getId().startsWith("feature.runstate")) {

			// "feature.runstate" is tested before "feature.run.". The trailing dot in the latter
			// keeps it from matching "feature.runstate" anyway.
			ThingsFeature.RunState tmRunState = (ThingsFeature.RunState) tmFeature;

			String id = tmRunState.getId();
			boolean configurable = tmRunState.isConfigurable();
			int deviceType = tmRunState.getValue().getDeviceType();
			int commonState = tmRunState.getValue().getCommonValue();
			int detailState = tmRunState.getValue().getDetailValue();

			ThingsInfo.ThingsFeature.RunStateValue value =
					new ThingsInfo.ThingsFeature.RunStateValue(deviceType, commonState, detailState);

			ThingsInfo.ThingsFeature.RunState runState = new ThingsInfo.ThingsFeature.RunState(id, configurable, value);

			return new ThingsInfo.ThingsFeature(runState);

		} else if( tmFeature.getId().startsWith("feature.mode")) {

			ThingsFeature.Mode tmMode = (ThingsFeature.Mode) tmFeature;

			String id = tmMode.getId();
			boolean configurable = tmMode.isConfigurable();
			int deviceType = tmMode.getValue().getDeviceType();
			int currentMode = tmMode.getValue().getCurrentModeValue();

			// The supported mode list is handed over as the same ArrayList reference returned by
			// the model.
			ArrayList<Integer> supportedMode = tmMode.getValue().getSupportedModeValues();

			ThingsInfo.ThingsFeature.ModeValue value =
					new ThingsInfo.ThingsFeature.ModeValue(deviceType, currentMode, supportedMode);

			ThingsInfo.ThingsFeature.Mode mode = new ThingsInfo.ThingsFeature.Mode(id, configurable, value);

			return new ThingsInfo.ThingsFeature(mode);

		} else if( tmFeature.getId().startsWith("feature.run.")) {

			ThingsFeature.Run tmRun = (ThingsFeature.Run) tmFeature;

			String id = tmRun.getId();
			boolean configurable = tmRun.isConfigurable();
			int deviceType = tmRun.getValue().getDeviceType();
			// The current run state is read through getCurrentModeValue, because RunValue shares
			// accessors with ModeValue.
			int runState = tmRun.getValue().getCurrentModeValue();

			ArrayList<Integer> supportedRunState = tmRun.getValue().getSupportedRunValues();

			ThingsInfo.ThingsFeature.RunValue value =
					new ThingsInfo.ThingsFeature.RunValue(deviceType, runState, supportedRunState);

			ThingsInfo.ThingsFeature.Run mode = new ThingsInfo.ThingsFeature.Run(id, configurable, value);

			return new ThingsInfo.ThingsFeature(mode);

		} else if(tmFeature.getId().startsWith("feature.usage.")) {

			// Usage features are not converted while USE_USAGE is off
			return null;

		} else if(tmFeature.getId().startsWith("feature.appinfo")) {

			ThingsFeature.AppInfo tmAppInfo = (ThingsFeature.AppInfo) tmFeature;

			// When the app info has no current value, the ThingsInfo value stays null. A null or
			// empty app list becomes an immutable empty list.
			ThingsInfo.ThingsFeature.AppValue value = null;
			if(tmAppInfo.getValue() != null) {
				value = new ThingsInfo.ThingsFeature.AppValue(tmAppInfo.getValue().getId(),
						tmAppInfo.getValue().getName(),
						tmAppInfo.getValue().getIconUri(),
						tmAppInfo.getValue().getVisible());
				value.setParam(tmAppInfo.getValue().getParam());
			}

			List<ThingsInfo.ThingsFeature.AppValue> appList;
			List<ThingsFeature.AppValue> tmAppList = tmAppInfo.getAppList();
			if(tmAppList != null && !tmAppList.isEmpty()) {
				appList = new ArrayList<>(tmAppList.size());
				for ( ThingsFeature.AppValue tmAppValue : tmAppList ) {
					ThingsInfo.ThingsFeature.AppValue appValue =
							new ThingsInfo.ThingsFeature.AppValue(tmAppValue.getId(), tmAppValue.getName(),
									tmAppValue.getIconUri(), tmAppValue.getVisible());
					appValue.setParam(tmAppValue.getParam());
					appList.add(appValue);
				}
			} else {
				appList = Collections.emptyList();
			}

			ThingsInfo.ThingsFeature.AppInfo appInfo = new ThingsInfo.ThingsFeature.AppInfo(
					tmAppInfo.getId(), tmAppInfo.isConfigurable(), value, appList);

			return new ThingsInfo.ThingsFeature(appInfo);

		} else if(tmFeature.getId().startsWith("feature.connection")) {

			// Connection carries its service type and two groups of extra values. The surface
			// group covers surface, width, height, orientation and mode, and the second group is
			// the input event. Both must be copied to keep the connection complete.
			ThingsFeature.Connection tmConnection = (ThingsFeature.Connection) tmFeature;
			ThingsInfo.ThingsFeature.ConnectionValue value = new ThingsInfo.ThingsFeature.ConnectionValue(
					tmConnection.getValue().getValue(),tmConnection.getValue().getState(), tmConnection.getValue().getDetailState()
					);
			value.setExtraValue(tmConnection.getValue().getSurface(), tmConnection.getValue().getWidth(),
					tmConnection.getValue().getHeight(), tmConnection.getValue().getOrientation(), tmConnection.getValue().getMode());
			value.setExtraValue(tmConnection.getValue().getInputEvent());

			ThingsInfo.ThingsFeature.Connection connection = new ThingsInfo.ThingsFeature.Connection(
					tmConnection.getId(), tmConnection.getServiceType(), tmConnection.isConfigurable(), value 
					);

			ThingsInfo.ThingsFeature tFeature = new ThingsInfo.ThingsFeature(connection);
			// The OSD-only and force-connect flags are set after construction because the
			// constructor does not take them.
			tFeature.getConnection().setOsdOnly(tmConnection.isOsdOnly());
			tFeature.getConnection().setIsForceConnect(tmConnection.IsForceConnect());

			return tFeature; 

		} else if(tmFeature.getId().startsWith("feature.senddata")) {
			ThingsFeature.SendData tmSendData = (ThingsFeature.SendData) tmFeature;

			String id = tmSendData.getId();
			boolean confg = tmSendData.isConfigurable();
			int valueType = tmSendData.getValue().getType();
			String value = tmSendData.getValue().getValue();

			ThingsInfo.ThingsFeature.SendDataValue sendDataValue = new ThingsInfo.ThingsFeature.SendDataValue(
					valueType, value);

			ThingsInfo.ThingsFeature.SendData sendData = new ThingsInfo.ThingsFeature.SendData(
					id, confg, sendDataValue);

			return new ThingsInfo.ThingsFeature(sendData);
		} else if( tmFeature.getId().startsWith("feature.datachannel")) {
			ThingsFeature.DataChannelFeature tmDataChannel = (ThingsFeature.DataChannelFeature) tmFeature;

			String id = tmDataChannel.getId();
			boolean configurable = tmDataChannel.isConfigurable();
			int type = tmDataChannel.getValue().getType();
			String url = tmDataChannel.getValue().getUrl();
			String value = tmDataChannel.getValue().getValue();

			ThingsInfo.ThingsFeature.DataChannelValue dataChannelValue =
					new ThingsInfo.ThingsFeature.DataChannelValue(type, url, value);

			ThingsInfo.ThingsFeature.DataChannel dataChannel =
					new ThingsInfo.ThingsFeature.DataChannel(id, configurable, dataChannelValue);

			return new ThingsInfo.ThingsFeature(dataChannel);

		} else if(tmFeature.getId().startsWith("feature.registerfeature")) {
			ThingsFeature.RegisterFeature tmRegisterFeature = (ThingsFeature.RegisterFeature) tmFeature;

			// create %register feature value.
			int requestType = tmRegisterFeature.getValue().getRequestType();
			int notifyType = tmRegisterFeature.getValue().getNotifyType();
			// getReason() must be non-null. Its int code is what gets passed on.
			int reason = tmRegisterFeature.getValue().getReason().getValue();
			String pincode = tmRegisterFeature.getValue().getPincode();
			ThingsInfo.ThingsFeature.RegisterValue registerValue =
					new ThingsInfo.ThingsFeature.RegisterValue(requestType, notifyType, reason, pincode);

			// The direct-registration data and its result are both optional. Each is copied field
			// by field only when present, and otherwise left unset on the ThingsInfo value.
			com.lge.lms.things.model.ThingsFeature.RegisterValue.DirectData tmRegDirectData
							= tmRegisterFeature.getValue().getDirectData();
			if(tmRegDirectData != null) {
				registerValue.setDirectData(tmRegDirectData.appVer, tmRegDirectData.regionalCode,
						tmRegDirectData.timeZoneStr, tmRegDirectData.publicKey, tmRegDirectData.otp,
						tmRegDirectData.svccode, tmRegDirectData.svcphase);
			}

			com.lge.lms.things.model.ThingsFeature.RegisterValue.ResultDirect tmRegResultDirect
							= tmRegisterFeature.getValue().getResultDirect();
			if(tmRegResultDirect != null) {
				registerValue.setResultDirect(tmRegResultDirect.deviceUuid, tmRegResultDirect.deviceType,
						tmRegResultDirect.modelName, tmRegResultDirect.cipherText);
			}

			// create %register feature
			ThingsInfo.ThingsFeature.RegisterFeature registerFeature = new ThingsInfo.ThingsFeature.RegisterFeature(
					tmRegisterFeature.getId(), tmRegisterFeature.isConfigurable(), registerValue
			);

			return new ThingsInfo.ThingsFeature(registerFeature);

		} else if(tmFeature.getId().startsWith("feature.wifisync")) {
			ThingsFeature.WifiSync tmWifiSync = (ThingsFeature.WifiSync) tmFeature;

			// create %wifisync feature value.
			String ssid = tmWifiSync.getValue().getSsid();
			// The access point password is copied as plain text along with the rest of the AP
			// value.
			String password = tmWifiSync.getValue().getPassword();
			int security = tmWifiSync.getValue().getSecurity();
			boolean valueChanged = tmWifiSync.getValue().getValueChanged();
			int rssi = tmWifiSync.getValue().getRssi();
			ThingsInfo.ThingsFeature.ApValue apValue
					= new ThingsInfo.ThingsFeature.ApValue(ssid, password, security,
					valueChanged, rssi);

			// create %wifisync ap list
			List<ThingsInfo.ThingsFeature.ApValue> apList = new ArrayList<>();
			// A null AP list becomes an empty list. The current AP value is kept apart from the
			// list.
			List<ThingsFeature.ApValue> tmWobleApList = tmWifiSync.getApList();
			if(tmWobleApList != null) {
				for (ThingsFeature.ApValue tmWobleApValue : tmWobleApList) {
					String tmSsid = tmWobleApValue.getSsid();
					String tmPassword = tmWobleApValue.getPassword();
					int tmSecurity = tmWobleApValue.getSecurity();
					boolean tmValueChanged = tmWobleApValue.getValueChanged();
					int tmRssi = tmWobleApValue.getRssi();
					ThingsInfo.ThingsFeature.ApValue tApValue =
							new ThingsInfo.ThingsFeature.ApValue(tmSsid, tmPassword, tmSecurity,
									tmValueChanged, tmRssi);
					apList.add(tApValue);
				}
			}

			// create %wifisync feature
			ThingsInfo.ThingsFeature.WifiSync wifiSync = new ThingsInfo.ThingsFeature.WifiSync(
					tmWifiSync.getId(), tmWifiSync.isConfigurable(), apValue, apList
			);

			ThingsInfo.ThingsFeature tFeature = new ThingsInfo.ThingsFeature(wifiSync);

			// The wifi sync type is not a constructor argument, so it is set afterwards.
			tFeature.getWifiSync().setType(tmWifiSync.getType());

			return tFeature;


		} else if(tmFeature.getId().startsWith("feature.keyboardInput")) {
			ThingsFeature.KeyboardInput tmKeyboardInput = (ThingsFeature.KeyboardInput) tmFeature;

			String id = tmKeyboardInput.getId();
			boolean configurable = tmKeyboardInput.isConfigurable();
			String value = tmKeyboardInput.getValue();
			int mode = tmKeyboardInput.getMode();

			ThingsInfo.ThingsFeature.KeyboardInput keyboardInput =
					new ThingsInfo.ThingsFeature.KeyboardInput(id, configurable, value, mode);

			return new ThingsInfo.ThingsFeature(keyboardInput);

		} else if(tmFeature.getId().startsWith("feature.nfctag")) {

			ThingsFeature.NfcTag tmNfcTag = (ThingsFeature.NfcTag) tmFeature;

			// A missing tag value stays null. A null or empty supported list becomes a new mutable
			// ArrayList, unlike the immutable empty lists used for enable and app features.
			ThingsInfo.ThingsFeature.TagValue value = null;
			if(tmNfcTag.getValue() != null) {
				value = new ThingsInfo.ThingsFeature.TagValue(tmNfcTag.getValue().getValue());
			}

			ArrayList<ThingsInfo.ThingsFeature.TagValue> supportedValues;
			List<ThingsFeature.TagValue> tmSupportedValues = tmNfcTag.getSupportedValues();
			if(tmSupportedValues != null && !tmSupportedValues.isEmpty()) {
				supportedValues = new ArrayList<>(tmSupportedValues.size());
				for ( ThingsFeature.TagValue tmTagValue : tmSupportedValues ) {
					ThingsInfo.ThingsFeature.TagValue tagValue =
							new ThingsInfo.ThingsFeature.TagValue(tmTagValue.getValue());
					supportedValues.add(tagValue);
				}
			} else {
				supportedValues = new ArrayList<>();
			}

			String id = tmNfcTag.getId();
			boolean configurable = tmNfcTag.isConfigurable();
			int mode = tmNfcTag.getMode();

			ThingsInfo.ThingsFeature.NfcTag nfcTag = new ThingsInfo.ThingsFeature.NfcTag(id, configurable, value, supportedValues, mode);

			return new ThingsInfo.ThingsFeature(nfcTag);

		} else if(tmFeature.getId().startsWith("feature.wirelessChargeTag")) {

			// Wireless charge tags share TagValue and the same conversion rules as NFC tags.
			ThingsFeature.WirelessChargeTag tmWirelessChargeTag = (ThingsFeature.WirelessChargeTag) tmFeature;

			ThingsInfo.ThingsFeature.TagValue value = null;
			if(tmWirelessChargeTag.getValue() != null) {
				value = new ThingsInfo.ThingsFeature.TagValue(tmWirelessChargeTag.getValue().getValue());
			}

			ArrayList<ThingsInfo.ThingsFeature.TagValue> supportedValues;
			List<ThingsFeature.TagValue> tmSupportedValues = tmWirelessChargeTag.getSupportedValues();
			if(tmSupportedValues != null && !tmSupportedValues.isEmpty()) {
				supportedValues = new ArrayList<>(tmSupportedValues.size());
				for ( ThingsFeature.TagValue tmTagValue : tmSupportedValues ) {
					ThingsInfo.ThingsFeature.TagValue tagValue =
							new ThingsInfo.ThingsFeature.TagValue(tmTagValue.getValue());
					supportedValues.add(tagValue);
				}
			} else {
				supportedValues = new ArrayList<>();
			}

			String id = tmWirelessChargeTag.getId();
			boolean configurable = tmWirelessChargeTag.isConfigurable();
			int mode = tmWirelessChargeTag.getMode();

			ThingsInfo.ThingsFeature.WirelessChargeTag wirelessChargeTag = new ThingsInfo.ThingsFeature.WirelessChargeTag(id, configurable, value, supportedValues, mode);

			return new ThingsInfo.ThingsFeature(wirelessChargeTag);

		}

		// Ids that match no known prefix produce null, and callers then drop the feature.
		return null;
	}

	/**
	 * Reason codes are passed through unchanged. For example, 5 returns 5.
	 */
	public static int convertReason(int reason) {
		return reason;
	}

	// ThingsSubDevice -> ThingsInfo ThingsSubDevice
	public static ThingsInfo.ThingsDevice.ThingsSubDevice convertSubDevice(ThingsDevice.ThingsSubDevice tmSubDevice) {
		if (tmSubDevice == null)
			return null;

		// Sub-device features go through the same prefix dispatch as device features. Unknown or
		// usage features are dropped.
		ThingsInfo.ThingsDevice.ThingsSubDevice tmpSubDevice = new ThingsInfo.ThingsDevice.ThingsSubDevice(tmSubDevice.getDeviceId(), tmSubDevice.getName(), tmSubDevice.getSubDeviceType().getValue());

		Hashtable<String, ThingsFeature.Feature> tmFeatures = tmSubDevice.getFeatures();
		// A sub-device with a null feature table converts to one with no features instead of
		// failing.
		if (tmFeatures != null) {
			Collection<ThingsFeature.Feature> values = tmFeatures.values();
			Iterator<ThingsFeature.Feature> iterator = values.iterator();
			while (iterator.hasNext()) {
				ThingsFeature.Feature tmThingsFeature = iterator.next();
				ThingsInfo.ThingsFeature tThingsFeature = convertFeature(tmThingsFeature);

				if (tThingsFeature != null)
					tmpSubDevice.addFeature(tThingsFeature);
			}
			
		}
		return tmpSubDevice;
	}
	
	// ThingsSupportedDevice -> ThingsInfo ThingsSupportedDevice
	public static ThingsInfo.ThingsSupportedDevice convertSupportedDevice(ThingsSupportedDevice tmSupportedDevice) {
		if(tmSupportedDevice == null)
			return null;
		
		return new ThingsInfo.ThingsSupportedDevice(tmSupportedDevice.getModelName(), 
							tmSupportedDevice.getServiceType().getValue(), 
							tmSupportedDevice.getDeviceType().getValue());
	}
	
	// ThingsGroup -> ThingsInfo ThingsGroup
	public static ThingsInfo.ThingsGroup convertThingsGroup(ThingsGroup tmThingsGroup) {
		if(tmThingsGroup == null)
			return null;
		
		return new ThingsInfo.ThingsGroup(tmThingsGroup.getId(), 
											tmThingsGroup.getName(), 
											tmThingsGroup.getDeviceIds(), 
											tmThingsGroup.getData());
	}
	
	// ThingsStatus -> ThingsInfo ThingsStatus
	public static ThingsInfo.ThingsStatus convertThingsStatus(ThingsStatus tmThingsStatus) {
		if (tmThingsStatus == null) {
			return null;
		}

		// These Bundle keys are the contract with the reverse convertThingsStatus. A key renamed
		// on one side only silently reads back as its default.
		Bundle tmpData = new Bundle();
		tmpData.putInt("thingsstatus.notification", tmThingsStatus.getNotificationFlag());

		ArrayList<String> enabledList = new ArrayList<String>();
		ArrayList<String> disabledList = new ArrayList<String>();

		Map<String, Boolean> devices =  tmThingsStatus.getNotificationDeviceInfo();

		// Each entry's Boolean is unboxed, so a null value throws NullPointerException. A null
		// device map also fails here.
		for (Map.Entry<String, Boolean> entry : devices.entrySet()) {
			// Devices are split into two id lists by flag, because the Bundle carries string lists
			// instead of a map.
			if (entry.getValue()) {
				enabledList.add(entry.getKey());
			} else {
				disabledList.add(entry.getKey());
			}
		}

		tmpData.putStringArrayList("thingsstatus.notification.enabled.devices",
				enabledList);
		tmpData.putStringArrayList("thingsstatus.notification.disabled.devices",
				disabledList);

		tmpData.putBoolean("thingsstatus.use.voice.unlock.by.tv", tmThingsStatus.isUseVoiceUnlockByTv());
		tmpData.putString("thingsstatus.home.ap.info", tmThingsStatus.getHomeApInfo());

		return new ThingsInfo.ThingsStatus(tmpData);
	}

	// ThingsInfo ThingsGroup -> ThingsGroup
	public static ThingsGroup convertThingsGroup(ThingsInfo.ThingsGroup tmGroup) {
		if (tmGroup == null)
			return null;

		ThingsGroup tGroup = new ThingsGroup(tmGroup.getId(), tmGroup.getName(), tmGroup.getDeviceIds());
		tGroup.setData(tmGroup.getData());
		return tGroup;
	}

	// ThingsInfo Sub Device -> Sub Device
	public static ThingsDevice.ThingsSubDevice convertSubDevice(ThingsInfo.ThingsDevice.ThingsSubDevice tmSubDevice) {
		if (tmSubDevice == null)
			return null;

		ThingsDevice.ThingsSubDevice tSubDevice = new ThingsDevice.ThingsSubDevice(
				tmSubDevice.getDeviceId(), tmSubDevice.getName(),
				ThingsModel.SubDeviceType.getInstance(tmSubDevice.getSubDeviceType()));

		List<ThingsInfo.ThingsFeature> tmFeatures = tmSubDevice.getFeatures();
		if (tmFeatures != null) {
			Iterator<ThingsInfo.ThingsFeature> iterator = tmFeatures.iterator();
			while (iterator.hasNext()) {
				ThingsInfo.ThingsFeature tmThingsFeature = iterator.next();
				ThingsFeature.Feature tThingsFeature = convertFeature(tmThingsFeature);

				if (tThingsFeature != null)
					tSubDevice.addFeature(tThingsFeature);
			}
		}

		return tSubDevice;
	}

	// ThingsInfo ThingsStatus -> ThingsStatus
	public static ThingsStatus convertThingsStatus(ThingsInfo.ThingsStatus tmThingsStatus) {
		if (tmThingsStatus == null) {
			return null;
		}

		ThingsStatus tThingsStatus = new ThingsStatus();

		//Notification flag convert
		tThingsStatus.setNotificationFlag(tmThingsStatus.getData().getInt("thingsstatus.notification", 0));

		//Notification Device List convert
		List<String> enabledList = tmThingsStatus.getData().getStringArrayList("thingsstatus.notification.enabled.devices");
		List<String> disabledList = tmThingsStatus.getData().getStringArrayList("thingsstatus.notification.disabled.devices");

		Hashtable<String, Boolean> notificationDevices = new Hashtable<String, Boolean>();

		// Both lists are iterated without a null check, so the Bundle must contain both keys.
		// Disabled ids are put last, so an id present in both lists ends up false.
		for (String item : enabledList) {
			notificationDevices.put(item, true);
		}
		for (String item : disabledList) {
			notificationDevices.put(item, false);
		}
		tThingsStatus.setNotificationDeviceInfo(notificationDevices);

		tThingsStatus.setIsUseVoiceUnlockByTv(
				tmThingsStatus.getData().getBoolean("thingsstatus.use.voice.unlock.by.tv", false));

		tThingsStatus.setHomeApInfo(
				tmThingsStatus.getData().getString("thingsstatus.home.ap.info", null));

		return tThingsStatus;

	}

	// ThingsInfo ThingsDevice -> ThingsDevice
	public static ThingsDevice convertDevice(ThingsInfo.ThingsDevice tmDevice) {
		if (tmDevice == null)
			return null;

		// Enum fields are rebuilt from their int codes through each type's getInstance. No device
		// id is passed to this constructor.
		ThingsDevice tDevice =  new ThingsDevice(
				ThingsModel.ServiceType.getInstance(tmDevice.getServiceType()),
				tmDevice.getServiceId(),
				ThingsModel.DeviceType.getInstance(tmDevice.getDeviceType()), tmDevice.getName(),
				tmDevice.getModelName(), tmDevice.getModelCode(), tmDevice.getAlias()
				);
		tDevice.setIsLocal(tmDevice.isLocal());
		tDevice.setIsRemote(tmDevice.isRemote());
		tDevice.setIsOnline(tmDevice.isOnline());
		tDevice.setIsSupportRegister(tmDevice.isSupportRegister());
		tDevice.setIsRegistered(tmDevice.isRegistered());
		tDevice.setConnectionState(ThingsModel.ConnectionState.getInstance(tmDevice.getConnectionState()));
		tDevice.setDetailState(ThingsModel.DetailState.getInstance(tmDevice.getDetailState()));

		// The data Bundle is merged in with putAllData, not replaced.
		tDevice.putAllData(tmDevice.getData());

		// The feature list is copied first, so iteration runs over a snapshot of the ThingsInfo
		// device's list.
		ArrayList<ThingsInfo.ThingsFeature> tmFeatures = new ArrayList<ThingsInfo.ThingsFeature>(tmDevice.getFeatures());
		Iterator<ThingsInfo.ThingsFeature> iterator = tmFeatures.iterator();
		while (iterator.hasNext()) {
			ThingsInfo.ThingsFeature tmThingsFeature = iterator.next();
			ThingsFeature.Feature tThingsFeature = convertFeature(tmThingsFeature);

			if (tThingsFeature != null)
				tDevice.addFeature(tThingsFeature);
		}

		ArrayList<ThingsInfo.ThingsDevice.ThingsSubDevice> tmSubDevice = new ArrayList<ThingsInfo.ThingsDevice.ThingsSubDevice>(tmDevice.getThingsSubDevices());
		Iterator<ThingsInfo.ThingsDevice.ThingsSubDevice> subIterator = tmSubDevice.iterator();
		while (subIterator.hasNext()) {
			ThingsInfo.ThingsDevice.ThingsSubDevice tmThingsSub = subIterator.next();
			// A null sub-device converts to null and is still passed to addThingsSubDevice.
			ThingsDevice.ThingsSubDevice tThingsSub = convertSubDevice(tmThingsSub);

			tDevice.addThingsSubDevice(tThingsSub);
		}

		iterator = new ArrayList<ThingsInfo.ThingsFeature>(tmDevice.getSupportedFeatures()).iterator();
		while (iterator.hasNext()) {
			ThingsInfo.ThingsFeature tmThingsFeature = iterator.next();
			ThingsFeature.Feature tThingsFeature = convertFeature(tmThingsFeature);

			if (tThingsFeature != null)
				tDevice.addSupportedFeature(tThingsFeature);
		}

		tDevice.setServiceIds(tmDevice.getServiceIds());

		return tDevice;
	}

	// ThingsInfo ThingsFeature -> ThingsFeature
	public static ThingsFeature.Feature convertFeature(
			ThingsInfo.ThingsFeature tFeature) {
		if (tFeature == null || tFeature.getId() == null)
			return null;

		// The reverse dispatch reads the typed view matching the id, such as getPower or getRange.
		// That view must be populated for the id's family, or it comes back null and the next call
		// throws.
		if ( tFeature.getId().startsWith("feature.power")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();

			ThingsFeature.PowerValue powerValue =  ThingsFeature.PowerValue.getInstance(power.getValue());

			// -1 marks an unset direction or sub-category. Direction wins when both are set,
			// matching the forward converter.
			if( power.getDirectionValue() != -1 ) {
				ThingsFeature.Power tmPower = new ThingsFeature.Power(
						ThingsFeature.DirectionValue.getInstance(power.getDirectionValue()), power.isConfigurable(), powerValue);
						return tmPower;
			} 
			else if ( power.getSubCategoryValue() != -1 ) { 
				ThingsFeature.Power tmPower = new ThingsFeature.Power(
						ThingsFeature.SubCategoryValue.getInstance(power.getSubCategoryValue()), power.isConfigurable(), powerValue);
						return tmPower;
			}

			// With neither a direction nor a sub-category, a plain Power is built.
			ThingsFeature.Power tmPower = new ThingsFeature.Power(power.isConfigurable(), powerValue);
			return tmPower;

		} else if ( tFeature.getId().startsWith("feature.battery") ) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			// RangeValue takes max, min, step, value. For example, a battery range with value 80,
			// min 0, max 100 and step 1 is passed as (100, 0, 1, 80).
			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			// Battery is built with only the configurable flag, and the range is set afterwards.
			ThingsFeature.Battery battery =	new ThingsFeature.Battery(range.isConfigurable());
			battery.setValue(rangeValue);

			return battery;
		} else if ( tFeature.getId().startsWith("feature.brightness")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.Brightness brightness = new ThingsFeature.Brightness(range.isConfigurable());
			brightness.setValue(rangeValue);

			return brightness;
		} else if ( tFeature.getId().startsWith("feature.hue")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.Hue hue = new ThingsFeature.Hue(range.isConfigurable());
			hue.setValue(rangeValue);

			return hue;
		} else if ( tFeature.getId().startsWith("feature.temp")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.Temperature temperature =
					new ThingsFeature.Temperature(
							ThingsFeature.Temperature.Status.getInstance(range.getStatus()),
							range.isConfigurable(), rangeValue);
			return temperature;
		} else if ( tFeature.getId().startsWith("feature.humidity")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.Humidity humidity =
					new ThingsFeature.Humidity(
							ThingsFeature.Humidity.Status.getInstance(range.getStatus()),
							range.isConfigurable(), rangeValue); 
			return humidity;
		} else if ( tFeature.getId().startsWith("feature.wind.strength")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.WindStrength windStrength =
					new ThingsFeature.WindStrength(range.isConfigurable(), rangeValue);
			return windStrength;
		} else if ( tFeature.getId().startsWith("feature.wind.direction")) {
			ThingsInfo.ThingsFeature.Direction direction = tFeature.getDirection();
			ThingsFeature.DirectionValue value = ThingsFeature.DirectionValue.getInstance(direction.getValue());

			ThingsFeature.WindDirection windDirection =
					new ThingsFeature.WindDirection(direction.isConfigurable(), value);
			return windDirection;
		} else if ( tFeature.getId().startsWith("feature.schedule")) {
			ThingsInfo.ThingsFeature.Time time = tFeature.getTime();

			ThingsFeature.TimeValue timeValue =
					new ThingsFeature.TimeValue(time.getHour(), time.getMin(), time.getSecond());
			ThingsFeature.Schedule schedule =
					new ThingsFeature.Schedule(
							ThingsFeature.Schedule.Status.getInstance(time.getStatus()),
							time.isConfigurable(), timeValue);
			return schedule;
		} else if ( tFeature.getId().startsWith("feature.quality")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.Quality quality =
					new ThingsFeature.Quality(
							ThingsFeature.Quality.Status.getInstance(range.getStatus()),
							range.isConfigurable(), rangeValue); 
			return quality;
		} else if ( tFeature.getId().startsWith("feature.volume")) {
			ThingsInfo.ThingsFeature.Range range = tFeature.getRange();

			ThingsFeature.RangeValue rangeValue =
					new ThingsFeature.RangeValue(
							range.getMax(), range.getMin(), range.getStep(), range.getValue());

			ThingsFeature.Volume volume = new ThingsFeature.Volume(range.isConfigurable(), rangeValue);
			return volume;
		} else if ( tFeature.getId().startsWith("feature.channel")) {
			ThingsInfo.ThingsFeature.Channel channel = tFeature.getChannel();

			// The last two ChannelValue arguments are filled with null and -1. The ThingsInfo
			// Channel has no fields for them.
			ThingsFeature.ChannelValue channelValue = 
					new ThingsFeature.ChannelValue(
							channel.getChannelId(), channel.getDisplayNumber(), channel.getName(),
							channel.getLogo(), channel.getDescription(), channel.getChannelMode(),
							channel.getChannelType(), null, -1
			);
			// The channel id string is carried inside the value. The feature itself is built
			// without an id.
			ThingsFeature.Channel tmChannel = new ThingsFeature.Channel(channel.isConfigurable(), channelValue,
					ThingsFeature.Channel.Status.getInstance(channel.getStatus()), channel.isSupportProgram());

			return tmChannel;
		} else if ( tFeature.getId().startsWith("feature.mute")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();

			ThingsFeature.PowerValue powerValue = 
					ThingsFeature.PowerValue.getInstance(power.getValue());
			ThingsFeature.Mute mute =
					new ThingsFeature.Mute(power.isConfigurable(), powerValue);

			return mute;
		} else if ( tFeature.getId().startsWith("feature.external.input")) {
			ThingsInfo.ThingsFeature.StringList stringList = tFeature.getStringList();

			ThingsFeature.StringListValue stringValue = 
					new ThingsFeature.StringListValue( stringList.getValue(), stringList.getList() );
			ThingsFeature.ExternalInput externalInput =
					new ThingsFeature.ExternalInput(stringList.isConfigurable(), stringValue);
			return externalInput;
		} else if ( tFeature.getId().startsWith("feature.error")) {
			ThingsInfo.ThingsFeature.Error error = tFeature.getError();

			ThingsFeature.Error value = 
					new ThingsFeature.Error(ThingsFeature.Error.Status.getInstance(error.getStatus()),
							error.isConfigurable(), error.getValue());

			return value;
		} else if ( tFeature.getId().startsWith("feature.remote.control")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();

			ThingsFeature.PowerValue powerValue = 
					ThingsFeature.PowerValue.getInstance(power.getValue());

			ThingsFeature.RemoteControl remoteControl =
					new ThingsFeature.RemoteControl(power.isConfigurable(), powerValue);
			return remoteControl;
		} else if ( tFeature.getId().startsWith("feature.operation.status")) {
			ThingsInfo.ThingsFeature.Operation operation = tFeature.getOperation();

			ThingsFeature.OperationValue value = 
					ThingsFeature.OperationValue.getInstance(operation.getValue());

			List<ThingsFeature.OperationValue> list = new ArrayList<ThingsFeature.OperationValue>();
			// Operation codes are mapped back one by one to OperationValue instances. A null array
			// yields an empty list.
			if( operation.getAvailableValues() != null) {
				for( int data : operation.getAvailableValues()) {
					list.add( ThingsFeature.OperationValue.getInstance(data));
				}
			}
			ThingsFeature.Operation tmFeature = new ThingsFeature.Operation(operation.isConfigurable(), value, list);
			return tmFeature;

		} else if ( tFeature.getId().startsWith("feature.updown.channel")) {
			ThingsInfo.ThingsFeature.UpDown upDown = tFeature.getUpDown();

			// The up/down direction code is wrapped in an UpDownValue for both the channel and the
			// volume variants.
			ThingsFeature.UpDownValue value = new ThingsFeature.UpDownValue(upDown.getUpDownValue());

			ThingsFeature.ChannelUpDown channelUpDown =
					new ThingsFeature.ChannelUpDown(upDown.isConfigurable(),
							value, upDown.getCurrentStringValue());
			return channelUpDown;
		} else if ( tFeature.getId().startsWith("feature.updown.volume")) {
			ThingsInfo.ThingsFeature.UpDown upDown = tFeature.getUpDown();

			ThingsFeature.UpDownValue value = new ThingsFeature.UpDownValue(upDown.getUpDownValue());

			ThingsFeature.VolumeUpDown volumeUpDown = 
					new ThingsFeature.VolumeUpDown(upDown.isConfigurable(),
							value, upDown.getCurrentIntValue());
			return volumeUpDown;
		} else if ( tFeature.getId().startsWith("feature.door")) {
			ThingsInfo.ThingsFeature.Door door = tFeature.getDoor();

			ThingsFeature.DoorValue value = 
					ThingsFeature.DoorValue.getInstance(door.getValue());

			ThingsFeature.Door tmDoor = new ThingsFeature.Door(door.isConfigurable(), value);
			return tmDoor;
		} else if ( tFeature.getId().startsWith("feature.keycontrol")) {
			ThingsInfo.ThingsFeature.KeyControl keyControl = tFeature.getKeyControl();
			ThingsFeature.KeyControl tmKeyControl = new ThingsFeature.KeyControl(keyControl.isConfigurable(), keyControl.getValue());

			return tmKeyControl;
		} else if ( tFeature.getId().startsWith("feature.enablefeature")) {
			ThingsInfo.ThingsFeature.EnableFeature enableFeature = tFeature.getEnableFeature();

			ThingsFeature.EnableValue enableValue = null;
			if(enableFeature.getValue() != null)
				enableValue = new ThingsFeature.EnableValue(enableFeature.getValue().getFeatureId(),
						enableFeature.getValue().isEnable());

			List<ThingsFeature.EnableValue> availableValues;
			// A null or empty list of available values becomes an immutable empty list here too.
			if(enableFeature.getAvailableValues() != null && !enableFeature.getAvailableValues().isEmpty()) {
				availableValues = new ArrayList<>(enableFeature.getAvailableValues().size());
				for (ThingsInfo.ThingsFeature.EnableValue value : enableFeature.getAvailableValues())
					availableValues.add(new ThingsFeature.EnableValue(value.getFeatureId(), value.isEnable()));
			} else
				availableValues = Collections.emptyList();

			ThingsFeature.EnableFeature tmEnableFeature =
					new ThingsFeature.EnableFeature(enableFeature.isConfigurable(), enableValue, availableValues);
			return tmEnableFeature;
		} else if( tFeature.getId().startsWith("feature.remote.sound")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();
			ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.getInstance(power.getValue());

			// Remote sound takes a sub-category only when one is set, and never reads a direction.
			if ( power.getSubCategoryValue() != -1 ) { 
				ThingsFeature.RemoteSound remoteSound =
						new ThingsFeature.RemoteSound(ThingsFeature.SubCategoryValue.getInstance(power.getSubCategoryValue()),
								power.isConfigurable(), powerValue);
				return remoteSound;
			}
			ThingsFeature.RemoteSound remoteSound = new ThingsFeature.RemoteSound(power.isConfigurable(), powerValue);
			return remoteSound;

		} else if ( tFeature.getId().startsWith("feature.voice.search")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();
			ThingsFeature.PowerValue powerValue = 
					ThingsFeature.PowerValue.getInstance(power.getValue());
			ThingsFeature.VoiceSearch voiceSearch =
					new ThingsFeature.VoiceSearch( power.isConfigurable(), powerValue, power.getIsShowTerm());
			// The int reason code is mapped back to a ControlReason with getInstance.
			voiceSearch.setReason( ThingsModel.ControlReason.getInstance(power.getReason()) );

			return voiceSearch;
		} else if( tFeature.getId().startsWith("feature.launch")) {
			ThingsInfo.ThingsFeature.Launch launch = tFeature.getLaunch();

			ThingsFeature.Launch tmLaunch =
					new ThingsFeature.Launch( launch.isConfigurable(), launch.getValue(), launch.getAppName(),
							ThingsFeature.Launch.Status.getInstance(launch.getStatus()) );

			return tmLaunch;
		} else if( tFeature.getId().startsWith("feature.session")) {
			ThingsInfo.ThingsFeature.Session session = tFeature.getSession();

			ThingsFeature.Session tmSession = 
					new ThingsFeature.Session( session.isConfigurable(), session.getValue() );

			return tmSession;
		} else if( tFeature.getId().startsWith("feature.magiclink")) {

			// ThingsInfo ThingsFeature.MagicLinkValue
			// <-> ThingsFeature.MagicLinkValue

			ThingsInfo.ThingsFeature.MagicLink tFeatureMagicLink = tFeature.getMagicLink();			

			// ThingsInfo ThingsFeature.RelatedVideo
			// <-> ThingsFeature.RelatedVideo
			List<ThingsFeature.RelatedVideo> relatedVideos = new ArrayList<ThingsFeature.RelatedVideo>();

			// Null sub-lists become empty lists, while each VOD's CP info list is iterated
			// unchecked, the same as in the forward direction.
			if (tFeatureMagicLink.getValue().getRelatedVideos() != null) {
				Iterator<ThingsInfo.ThingsFeature.RelatedVideo> iter = tFeatureMagicLink.getValue().getRelatedVideos().iterator(); 
				while(iter.hasNext()) {

					ThingsInfo.ThingsFeature.RelatedVideo relatedVideo = iter.next();

					ThingsFeature.RelatedVideo tmRelatedVideo = 
							new ThingsFeature.RelatedVideo(
									relatedVideo.getImageUri(),
									relatedVideo.getTitle(),
									relatedVideo.getLinkUri(),
									relatedVideo.getPublishedTime()
					);

					relatedVideos.add(tmRelatedVideo);

				}
			}

			// ThingsInfo ThingsFeature.Genre
			// <-> ThingsFeature.Genre
			List<ThingsFeature.Genre> genres = new ArrayList<ThingsFeature.Genre>();

			if (tFeatureMagicLink.getValue().getGenres() != null) {
				Iterator<ThingsInfo.ThingsFeature.Genre> iter = tFeatureMagicLink.getValue().getGenres().iterator(); 
				while(iter.hasNext()) {

					ThingsInfo.ThingsFeature.Genre genre = iter.next();

					ThingsFeature.Genre tmGenre =
							new ThingsFeature.Genre(
									genre.getImageUri(),
									genre.getChannelId(),
									genre.getChannelName(),
									genre.getChannelNumber(),
									genre.getProgramName(),
									genre.getStartTime(),
									genre.getEndTime(),
									genre.getGenreCode()
					);

					genres.add(tmGenre);

				}
			}

			// ThingsInfo ThingsFeature.Keyword
			// <-> ThingsFeature.Keyword
			List<ThingsFeature.Keyword> keywords = new ArrayList<ThingsFeature.Keyword>();

			if (tFeatureMagicLink.getValue().getKeywords() != null) {
				Iterator<ThingsInfo.ThingsFeature.Keyword> iter = tFeatureMagicLink.getValue().getKeywords().iterator(); 
				while(iter.hasNext()) {

					ThingsInfo.ThingsFeature.Keyword keyword = iter.next();

					ThingsFeature.Keyword tmKeyword =
							new ThingsFeature.Keyword(
									keyword.getUri(),
									keyword.getText(),
									keyword.getSite()
					);

					keywords.add(tmKeyword);

				}
			}

			// ThingsInfo ThingsFeature.Cast
			// <-> ThingsFeature.Cast
			List<ThingsFeature.Cast> casts = new ArrayList<ThingsFeature.Cast>();

			if (tFeatureMagicLink.getValue().getCasts() != null) {
				Iterator<ThingsInfo.ThingsFeature.Cast> iter = tFeatureMagicLink.getValue().getCasts().iterator(); 
				while(iter.hasNext()) {

					ThingsInfo.ThingsFeature.Cast cast = iter.next();

					ThingsFeature.Cast tmCast = 
							new ThingsFeature.Cast(
									cast.getImageUri(),
									cast.getName(),
									cast.getSite(),
									cast.getLinkUri(),
									cast.getValues()
					); 

					casts.add(tmCast);

				}
			}

			// ThingsInfo ThingsFeature.Ost
			// <-> ThingsFeature.Ost
			List<ThingsFeature.Ost> osts = new ArrayList<ThingsFeature.Ost>();

			if (tFeatureMagicLink.getValue().getOsts() != null) {
				Iterator<ThingsInfo.ThingsFeature.Ost> iter = tFeatureMagicLink.getValue().getOsts().iterator(); 
				while(iter.hasNext()) {

					ThingsInfo.ThingsFeature.Ost ost = iter.next();

					ThingsFeature.Ost tmOst = 
							new ThingsFeature.Ost(
									ost.getImageUri(),
									ost.getTitle(),
									ost.getLinkUri()
					);

					osts.add(tmOst);

				}
			}	

			// ThingsInfo ThingsFeature.Vod
			// <-> ThingsFeature.Vod
			List<ThingsFeature.Vod> vods = new ArrayList<ThingsFeature.Vod>();

			if (tFeatureMagicLink.getValue().getVods() != null) {
				Iterator<ThingsInfo.ThingsFeature.Vod> vodIter = tFeatureMagicLink.getValue().getVods().iterator(); 
				while(vodIter.hasNext()) {

					ThingsInfo.ThingsFeature.Vod vod = vodIter.next();

					// ThingsInfo ThingsFeature.Vod.CpInfo
					// <-> ThingsFeature.Vod.CpInfo
					List<ThingsFeature.Vod.CpInfo> cpInfos =
							new ArrayList<ThingsFeature.Vod.CpInfo>();

					Iterator<ThingsInfo.ThingsFeature.Vod.CpInfo> cpInfoIter = vod.getCpInfos().iterator(); 
					while(cpInfoIter.hasNext()) {

						ThingsInfo.ThingsFeature.Vod.CpInfo cpInfo = cpInfoIter.next(); 

						ThingsFeature.Vod.CpInfo tmCpInfo =
								new ThingsFeature.Vod.CpInfo(
										cpInfo.getCpId(),
										cpInfo.getCpContentId(),
										cpInfo.getCpName(),
										cpInfo.getCpThumbnailUrl()
						);
						// CP data is copied after construction so that it survives the round trip.
						tmCpInfo.setData(cpInfo.getData());

						cpInfos.add(tmCpInfo);

					}

					ThingsFeature.Vod tmVod =
							new ThingsFeature.Vod(
									vod.getType(),
									vod.getTitle(),
									vod.getThumbnailUrl(),
									cpInfos
					);

					vods.add(tmVod);

				}
			}

			// ThingsInfo ThingsFeature.MagicLinkValue
			// <-> ThingsFeature.MagicLinkValue
			ThingsFeature.MagicLinkValue magicLinkValue = 
					new ThingsFeature.MagicLinkValue(
							tFeatureMagicLink.getValue().getSupportedCategories(),
							tFeatureMagicLink.getValue().getCurrentRequestCategory(),
							relatedVideos,
							genres,
							keywords,
							casts,
							osts,
							vods
			);

			ThingsFeature.MagicLink magicLink = new ThingsFeature.MagicLink(
					tFeatureMagicLink.isConfigurable(), magicLinkValue, tFeatureMagicLink.getIsShowTerm());
			return magicLink;

		} else if( tFeature.getId().startsWith("feature.textsearch")) {
			ThingsInfo.ThingsFeature.TextSearch textSearch = tFeature.getTextSearch();

			ThingsFeature.TextSearch tmTextSearch =
					new ThingsFeature.TextSearch( textSearch.isConfigurable(),
							textSearch.getValue(), textSearch.getMode() );

			return tmTextSearch;
		} else if( tFeature.getId().startsWith("feature.mouse.control")) {

			ThingsInfo.ThingsFeature.MouseControl mouseControl = tFeature.getMouseControl();

			// All mouse fields are copied in this direction, as in the forward converter.
			ThingsFeature.MouseControl tmMouseControl =
					new ThingsFeature.MouseControl(
							mouseControl.isConfigurable(), new ThingsFeature.MouseControlValue(
									mouseControl.getValue().getMoveX(), 
									mouseControl.getValue().getMoveY(), 
									mouseControl.getValue().getScrollX(), 
									mouseControl.getValue().getScrollY(), 
									mouseControl.getValue().isClick(),
									mouseControl.getValue().isUseGyro()
							)	
					);
			return tmMouseControl;

		} else if( tFeature.getId().startsWith("feature.auto.connect")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();
			ThingsFeature.PowerValue powerValue = 
					ThingsFeature.PowerValue.getInstance(power.getValue());
			ThingsFeature.AutoConnect autoConnect = 
					new ThingsFeature.AutoConnect(power.isConfigurable(), powerValue);
			return autoConnect;

		} else if( tFeature.getId().startsWith("feature.account.sync")) {

			ThingsInfo.ThingsFeature.AccountSync accountSync = tFeature.getAccountSync();

			ThingsFeature.AccountSync tmAccountSync = new ThingsFeature.AccountSync(
					accountSync.isConfigurable(),
					new ThingsFeature.AccountValue(
							accountSync.getValue().getUserNo(), 
							accountSync.getValue().getUserId(),
							accountSync.getValue().getDisplayName(),
							accountSync.getValue().getUserName(), 
							accountSync.getValue().getCountryCode()
					)
			);
			// The AI speaker flags and request type are set after construction because the model
			// constructor does not take them.
			tmAccountSync.setIsSupportAISpeaker(accountSync.getIsSupportAISpeaker());
			tmAccountSync.setIsRegisteredAISpeaker(accountSync.getIsRegisteredAISpeaker());
			tmAccountSync.setRequestType(accountSync.getRequestType());

			return tmAccountSync;

		} else if( tFeature.getId().startsWith("feature.runstate")) {
			ThingsInfo.ThingsFeature.RunState runState = tFeature.getRunState();

			ThingsFeature.RunState tmRunState =
					new ThingsFeature.RunState( runState.isConfigurable(), 
							new ThingsFeature.RunStateValue( 
									runState.getValue().getDeviceType(), 
									runState.getValue().getCommonValue(), 
									runState.getValue().getDetailValue()) );

			return tmRunState;

		} else if( tFeature.getId().startsWith("feature.mode")) {
			ThingsInfo.ThingsFeature.Mode mode = tFeature.getMode();

			ThingsFeature.Mode tmMode =
					new ThingsFeature.Mode( mode.isConfigurable(), 
							new ThingsFeature.ModeValue( 
									mode.getValue().getDeviceType(), 
									mode.getValue().getCurrentModeValue(), 
									mode.getValue().getSupportedModeValues()
					)
					);
			return tmMode;
		} else if( tFeature.getId().startsWith("feature.run.")) {
			ThingsInfo.ThingsFeature.Run run = tFeature.getRun();

			ThingsFeature.Run tmRun =
					new ThingsFeature.Run( run.isConfigurable(), 
							new ThingsFeature.RunValue( 
									run.getValue().getDeviceType(), 
									run.getValue().getCurrentModeValue(), 
									run.getValue().getSupportedModeValues()
					)
					);
			return tmRun;
		} else if( tFeature.getId().startsWith("feature.usage.")) {

			// Usage features are not converted while USE_USAGE is off
			return null;

		} else if( tFeature.getId().startsWith("feature.appinfo")) {

			ThingsInfo.ThingsFeature.AppInfo tmAppInfo = tFeature.getAppInfo();

			ThingsFeature.AppValue value = null;
			if(tmAppInfo.getValue() != null) {
				value = new ThingsFeature.AppValue(
						tmAppInfo.getValue().getId(), tmAppInfo.getValue().getName(), tmAppInfo.getValue().getIconUri(),
						tmAppInfo.getValue().getVisible()
				);
				value.setParam(tmAppInfo.getValue().getParam());
			}

			List<ThingsFeature.AppValue> tmAppList = new ArrayList<ThingsFeature.AppValue>();
			// A null app list becomes an empty mutable list, not an immutable one as on the
			// forward side.
			if(tmAppInfo.getAppList() != null) {
				for(ThingsInfo.ThingsFeature.AppValue tmAppValue : tmAppInfo.getAppList()) {
					ThingsFeature.AppValue appValue = new ThingsFeature.AppValue(
							tmAppValue.getId(), tmAppValue.getName(), tmAppValue.getIconUri(),
							tmAppValue.getVisible()
					);
					appValue.setParam(tmAppValue.getParam());
					tmAppList.add(appValue);
				}
			}

			ThingsFeature.AppInfo appInfo = new ThingsFeature.AppInfo(
					tmAppInfo.isConfigurable(), value, tmAppList);

			return appInfo;

		} else if( tFeature.getId().startsWith("feature.connection")) {

			ThingsInfo.ThingsFeature.Connection tmConnection = tFeature.getConnection();
			ThingsFeature.ConnectionValue conValue = new ThingsFeature.ConnectionValue(
					tmConnection.getValue().getValue(), tmConnection.getValue().getState(), tmConnection.getValue().getDetailState()
					);
			conValue.setExtraValue(tmConnection.getValue().getSurface(), tmConnection.getValue().getWidth(),
					tmConnection.getValue().getHeight(), tmConnection.getValue().getOrientation(), tmConnection.getValue().getMode());
			conValue.setExtraValue(tmConnection.getValue().getInputEvent());

			// The model Connection is built without an id. Its id comes from the model type
			// itself.
			ThingsFeature.Connection connection = new ThingsFeature.Connection(
					tmConnection.getServiceType(), tmConnection.isConfigurable(), conValue
					);
			connection.setOsdOnly(tmConnection.isOsdOnly());
			connection.setIsForceConnect(tmConnection.isForceConnect());

			return connection; 

		} else if( tFeature.getId().startsWith("feature.senddata")) {
			ThingsInfo.ThingsFeature.SendData tmSendData = tFeature.getSendData();
			ThingsFeature.SendData tSendData = new ThingsFeature.SendData(
					tmSendData.isConfigurable(),
					new ThingsFeature.SendDataValue(tmSendData.getValue().getType(), 
							tmSendData.getValue().getValue()));

			return tSendData;

		} else if( tFeature.getId().startsWith("feature.allow.mediashare")) {
			ThingsInfo.ThingsFeature.Power power = tFeature.getPower();
			ThingsFeature.PowerValue powerValue = 
					ThingsFeature.PowerValue.getInstance(power.getValue());
			ThingsFeature.MediaShareAllow mediaShareAllow =
					new ThingsFeature.MediaShareAllow(power.isConfigurable(), powerValue);
			return mediaShareAllow;

		} else if( tFeature.getId().startsWith("feature.datachannel")) {
			ThingsInfo.ThingsFeature.DataChannel tmDataChannel = tFeature.getDataChannel();
			ThingsFeature.DataChannelValue dataChannelValue =
					new ThingsFeature.DataChannelValue(
							tmDataChannel.getValue().getType(), tmDataChannel.getValue().getUrl(), 
							tmDataChannel.getValue().getValue());

			ThingsFeature.DataChannelFeature dataChannelFeature = new
					ThingsFeature.DataChannelFeature(tmDataChannel.isConfigurable(), dataChannelValue);

			return dataChannelFeature;

		} else if( tFeature.getId().startsWith("feature.registerfeature")) {
			ThingsInfo.ThingsFeature.RegisterFeature tmRegisterFeature = tFeature.getRegisterFeature();

			// create %register feature value and set it
			ThingsFeature.RegisterValue registerValue =
					new ThingsFeature.RegisterValue(tmRegisterFeature.getValue().getRequestType(),
							tmRegisterFeature.getValue().getNotifyType());
			registerValue.setReason(com.lge.lms.things.model.ThingsModel.ControlReason.
					getInstance(tmRegisterFeature.getValue().getReason()));
			registerValue.setPincode(tmRegisterFeature.getValue().getPincode());

			// Direct-registration extensions
			ThingsInfo.ThingsFeature.RegisterValue.DirectData tmDirectData = tmRegisterFeature.getValue().getDirectData();
			if(tmDirectData != null) {
				registerValue.setDirectData(tmDirectData.appVer, tmDirectData.regionalCode,
						tmDirectData.timeZoneStr, tmDirectData.publicKey, tmDirectData.otp,
						tmDirectData.svccode, tmDirectData.svcphase);
			}

			ThingsInfo.ThingsFeature.RegisterValue.ResultDirect tmResultDirect = tmRegisterFeature.getValue().getResultDirect();
			if(tmResultDirect != null) {
				registerValue.setResultDirect(tmResultDirect.deviceUuid, tmResultDirect.deviceType,
						tmResultDirect.modelName, tmResultDirect.cipherText);
			}

			ThingsFeature.RegisterFeature registerFeature =
					new ThingsFeature.RegisterFeature(tmRegisterFeature.isConfigurable(), registerValue);

			return registerFeature;
		} else if( tFeature.getId().startsWith("feature.wifisync")) {
			ThingsInfo.ThingsFeature.WifiSync tmWifiSync = tFeature.getWifiSync();

			// create %wifisync feature value
			ThingsFeature.ApValue apValue = new ThingsFeature.ApValue(tmWifiSync.getValue().getSsid(),
					tmWifiSync.getValue().getPassword(), tmWifiSync.getValue().getSecurity(),
					tmWifiSync.getValue().getValueChanged(), tmWifiSync.getValue().getRssi());

			// create %wifisync apList
			List<ThingsFeature.ApValue> apList = new ArrayList<>();
			List<ThingsInfo.ThingsFeature.ApValue> tmApList = tmWifiSync.getApList();
			if(tmApList != null) {
				for (ThingsInfo.ThingsFeature.ApValue tmApValue : tmApList) {
					ThingsFeature.ApValue tApValue =
							new ThingsFeature.ApValue(
									tmApValue.getSsid(), tmApValue.getPassword(),
									tmApValue.getSecurity(), tmApValue.getValueChanged(),
									tmApValue.getRssi() );
					apList.add(tApValue);
				}
			}

			ThingsFeature.WifiSync wifiSync =
					new ThingsFeature.WifiSync(tmWifiSync.isConfigurable(), apValue, apList);

			wifiSync.setType(tmWifiSync.getType());

			return wifiSync;

		} else if( tFeature.getId().startsWith("feature.keyboardInput")) {
			ThingsInfo.ThingsFeature.KeyboardInput keyboardInput = tFeature.getKeyboardInput();

			ThingsFeature.KeyboardInput tmKeyboardInput =
					new ThingsFeature.KeyboardInput( keyboardInput.isConfigurable(),
													 keyboardInput.getValue(),
													 keyboardInput.getMode() );

			return tmKeyboardInput;
		} else if( tFeature.getId().startsWith("feature.nfctag")) {
			ThingsInfo.ThingsFeature.NfcTag nfcTag = tFeature.getNfcTag();

			ThingsFeature.TagValue tagValue = null;
			if(nfcTag.getValue() != null) {
				// Tag values are resolved through getInstance instead of constructed, unlike the
				// forward direction.
				tagValue = ThingsFeature.TagValue.getInstance( nfcTag.getValue().getValue() );
			}

			ArrayList<ThingsFeature.TagValue> SupportedValues = new ArrayList<ThingsFeature.TagValue>();
			if(nfcTag.getSupportedValues() != null) {
				for(ThingsInfo.ThingsFeature.TagValue tmTagValue : nfcTag.getSupportedValues()) {
					ThingsFeature.TagValue tagValueInList = 
							ThingsFeature.TagValue.getInstance( tmTagValue.getValue() );
					SupportedValues.add(tagValueInList);
				}
			}

			ThingsFeature.NfcTag tmNfcTag =
					new ThingsFeature.NfcTag( nfcTag.isConfigurable(),
											  tagValue,
											  SupportedValues,
											  nfcTag.getMode() );

			return tmNfcTag;

		} else if( tFeature.getId().startsWith("feature.wirelessChargeTag")) {
			ThingsInfo.ThingsFeature.WirelessChargeTag wirelessChargeTag = tFeature.getWirelessChargeTag();

			ThingsFeature.TagValue tagValue = null;
			if(wirelessChargeTag.getValue() != null) {
				tagValue = ThingsFeature.TagValue.getInstance( wirelessChargeTag.getValue().getValue() );
			}

			ArrayList<ThingsFeature.TagValue> SupportedValues = new ArrayList<ThingsFeature.TagValue>();
			if(wirelessChargeTag.getSupportedValues() != null) {
				for(ThingsInfo.ThingsFeature.TagValue tmTagValue : wirelessChargeTag.getSupportedValues()) {
					ThingsFeature.TagValue tagValueInList = 
							ThingsFeature.TagValue.getInstance( tmTagValue.getValue() );
					SupportedValues.add(tagValueInList);
				}
			}

			ThingsFeature.WirelessChargeTag tmWirelessChargeTag =
					new ThingsFeature.WirelessChargeTag( wirelessChargeTag.isConfigurable(),
													tagValue,
													SupportedValues,
													wirelessChargeTag.getMode() );

			return tmWirelessChargeTag;

		}
		// An unknown id prefix yields null, which every caller treats as "skip this feature".
		return null;
	}
}
