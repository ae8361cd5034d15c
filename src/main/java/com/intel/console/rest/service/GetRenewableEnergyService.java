/*
 * Builds the REST view of an entity's annual renewable-energy ratio from SustainabilityHandler
 * overview data. A non-negative ratio is formatted as text with four decimals, and a negative one
 * is reported as the fixed string "-1.0". The stats' starting date is copied alongside, and any of
 * the five caught console exception types becomes a RestException with INTERNAL_ERROR.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.AnnualRenewableEnergyRatio;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.sustainability.SustainabilityHandler;

import java.text.DecimalFormat;

import org.springframework.stereotype.Service;

@Service
public class GetRenewableEnergyService {

    public AnnualRenewableEnergyRatio getAnnualRenewableEnergyRatio(Integer id) {
        AnnualRenewableEnergyRatio ratio = new AnnualRenewableEnergyRatio();
        // The pattern 0.0000 always prints four fractional digits and at least one integer digit,
        // with a default-locale decimal separator. For example, 0.25 becomes "0.2500" and 1.23456
        // becomes "1.2346".
        DecimalFormat df = new DecimalFormat("0.0000");
        try {
            SustainabilityOverviewData data = SustainabilityHandler.getSustainabilityOverviewData(id);
            if (data.getAnnualRenewableEnergyRatio() >= 0) {
                ratio.setAnnualRenewableEnergyRatio(df.format(data.getAnnualRenewableEnergyRatio()));
            }
            else {
                // Every negative ratio, whatever its value, collapses to the marker "-1.0", which
                // does not follow the four-decimal pattern.
                ratio.setAnnualRenewableEnergyRatio("-1.0");
            }
            ratio.setStartingDate(data.getStats().getStartingDate());
            return ratio;
        } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException | ConsoleStubException | ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
