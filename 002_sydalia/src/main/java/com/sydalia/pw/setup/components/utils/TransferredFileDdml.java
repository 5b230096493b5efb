/*
 * Describes a transferred DDML file for a product, named "ddmls" or "<prefix>_ddmls", whose DB
 * server is set from the setup process right after construction rather than passed to the
 * superclass.
 */
package com.sydalia.pw.setup.components.utils;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

public class TransferredFileDdml extends TransferredFileZipForAll {

    public TransferredFileDdml(SetupProcess process, ProductCode productCode) throws PssInternalException {
        // The server is passed as null here and filled in by updateServer.
        super(null, productCode, "ddmls");
        updateServer(process);
    }

    public TransferredFileDdml(SetupProcess process, ProductCode productCode, String prefix) throws PssInternalException {
        super(null, productCode, prefix + "_ddmls");
        updateServer(process);
    }

    private void updateServer(SetupProcess process) throws PssInternalException {
        // Prefers the DB server of the process server that carries the pw-server-machine-name
        // parameter.
        Server pwServer = process.getServers().getServerByParameter("pw-server-machine-name", false);

        DbServer pwDbServer;
        if (pwServer != null) {
            pwDbServer = pwServer.getDbServer();
        }
        else {
            // no PW server in this process - take the DB server of the installed PW focal
            DbInstallation pwFocal = DbInstallation.loadByProductAndType(process.getProxy(), RegisteredProductPw.PRODUCT_CODE, InstallationCode.FOCAL, false, true);
            // The focal installation of the registered PW product is loaded through the process
            // proxy, and its server becomes the target.
            pwDbServer = pwFocal.getServer();
        }

        setServer(pwDbServer);
    }
}
