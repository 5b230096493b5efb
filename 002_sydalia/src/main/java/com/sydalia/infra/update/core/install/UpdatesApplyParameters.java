package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * What one pass of an updates apply works with: its mode, the GUI (null from the CLI), the
 * folder for the update classes, the disk space check, the CD version and path, the language and
 * the updates applied. It also holds the progress of the servers and the action items that the
 * install issued.
 */
public class UpdatesApplyParameters
{
	private UpdateClassMode m_mode;
	private GuiApi m_guiApi;
	private String m_tempFolder;
	private ServersDiskSpace m_diskSpace;
	private String m_cdVersion;
	private UiLanguage m_language;
	private String m_cdPath;
	private UpdatesIds m_updatesIds;
	/**
	 * Created for each parameters object, so each pass starts with empty progress and no action
	 * items.
	 */
	private ProgressServersInstallations m_progress = new ProgressServersInstallations();
	private RecoverActionItems m_recoverActionItems = new RecoverActionItems();

	/**
	 * All values are stored as passed. guiApi is null from the CLI.
	 */
	public UpdatesApplyParameters(UpdateClassMode mode, GuiApi guiApi, String tempFolder, ServersDiskSpace diskSpace,
		String cdVersion, UiLanguage language, String cdPath, UpdatesIds updatesIds)
	{
		m_mode = mode;
		m_guiApi = guiApi;
		m_tempFolder = tempFolder;
		m_diskSpace = diskSpace;
		m_cdVersion = cdVersion;
		m_language = language;
		m_cdPath = cdPath;
		m_updatesIds = updatesIds;
	}

	public UpdateClassMode getMode()
	{
		return m_mode;
	}

	public GuiApi getGuiApi()
	{
		return m_guiApi;
	}

	public String getTempFolder()
	{
		return m_tempFolder;
	}

	public ServersDiskSpace getDiskSpace()
	{
		return m_diskSpace;
	}

	public String getCdVersion()
	{
		return m_cdVersion;
	}

	public UiLanguage getLanguage()
	{
		return m_language;
	}

	public String getCdPath()
	{
		return m_cdPath;
	}

	public ProgressServersInstallations getProgress()
	{
		return m_progress;
	}

	public RecoverActionItems getRecoverActionItems()
	{
		// One collector is shared by every server of this pass.
		return m_recoverActionItems;
	}
}
