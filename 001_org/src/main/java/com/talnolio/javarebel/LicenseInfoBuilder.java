package com.talnolio.javarebel;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.zeroturnaround.javarebel.LicenceType;

/**
 * Builder for {@link License} objects.
 */
public final class LicenseInfoBuilder {

	/**
	 * Copies the parsed properties into a file-backed licence. Licences of type FULL get no
	 * validity dates at all.
	 */
	public static License createLicenseInfo(LicenseProperties props, File licenseFile) {
		LicenseFileInfo info = new LicenseFileInfo(props.getSource());
		info.setName(props.getName());
		info.setLicensee(props.getLicensee());
		info.setProduct(props.getProduct());
		info.setOrganization(props.getOrganization());
		info.setComment(props.getComment());
		info.setEmail(props.getEmail());
		info.setUid(props.getUid());
		info.setLicenceType(props.getLicenceType());
		info.setParentLicense(props.getParentLicense());
		String version = props.getFormatVersion();
		if (version == null) {
			// A licence without a format version is treated as format "1.x".
			version = "1.x";
		}
		info.setFormatVersion(version);
		info.setOrderId(props.getOrderId());
		info.setZeroId(props.getZeroId());
		// This later call wins: the uid falls back to the organization when the properties carry
		// none.
		info.setUid(props.getUid() != null ? props.getUid() : props.getOrganization());
		info.setParentLicense(props);
		if (LicenceType.FULL != props.getLicenceType()) {
			// Seats of -1 means the dates come from the properties. Any other seat count uses the
			// evaluation period instead.
			if (props.getSeats() == -1) {
				// dedicated licenses get one extra day at both ends of the validity period
				int overdraft = LicenceType.DEDICATED.equals(props.getLicenceType()) ? 1 : 0;
				// validFrom and validUntil must be non-null here, because addDays rejects a null
				// date. For a dedicated licence valid from the 10th to the 20th, this gives the
				// 9th to the 21st.
				Date from = DateUtils.addDays(props.getValidFrom(), -1 * overdraft);
				info.setValidFrom(from != null ? DateUtils.toCalendar(from) : null);
				Date until = DateUtils.addDays(props.getValidUntil(), 1 * overdraft);
				info.setValidUntil(until != null ? DateUtils.toCalendar(until) : null);
			} else {
				info.setValidFrom(EvaluationPeriod.getStartDate());
				info.setValidUntil(EvaluationPeriod.getEndDate());
			}
		}
		info.setLicenseFile(licenseFile);
		return info;
	}

	public static License createLicenseServerInfo(Lease lease) {
		LicenseServerInfo info = new LicenseServerInfo();
		info.setLicenceType(LicenceType.ENTERPRISE);
		info.setValidFrom(lease.getValidFrom());
		info.setServerGuid(lease.getServerGuid());
		info.setOffline(lease.isOffline());
		info.setValidUntil(lease.getValidUntil());
		info.setTrial(lease.isTrial());
		info.setSeats(lease.getSeats());
		// Without a fallback URL, neither the fallback URL nor the uid is set.
		if (lease.getFallbackUrl() != null) {
			info.setFallbackUrl(lease.getFallbackUrl());
			info.setUid(lease.getFallbackUrl());
		}
		return info;
	}

	public static License createRemoteLicenseInfo(RemoteLicensing.RemoteLicenseData data) {
		LicenseServerInfo info = new LicenseServerInfo();
		info.setLicenceType(LicenceType.ENTERPRISE);
		info.setFallbackUrl(data.value);
		info.setUid(data.value);
		return info;
	}

	public static License createMyJRebelLicenseInfo(SubscriptionToken subscription) {
		MyJRebelLicenseInfo info = new MyJRebelLicenseInfo();
		info.setAccount(subscription);

		LicenceType type;
		// Checks run in this order and the first match wins. A subscription matching none of them
		// becomes UNLICENSED.
		if (subscription.isFullLicense()) {
			type = LicenceType.FULL;
		} else if (subscription.isLimitedLicense()) {
			type = LicenceType.PERSONAL;
		} else if (subscription.isEvaluationLicense()) {
			type = LicenceType.EVALUATION;
		} else {
			type = LicenceType.UNLICENSED;
		}
		info.setLicenceType(type);
		info.setValidUntil(subscription.getTokenCreationDate());
		info.setProductDescription(subscription.getProductDescription());
		info.setUid(ByteUtils.toBase64String(LicenseStore.getAuthenticationToken()));
		return info;
	}

}
